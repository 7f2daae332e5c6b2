/*
 * Holds one string resource identifier as a compile-time int constant.
 */
package app.ids;

public final class StringResIds {

    public static final int mtrl_badge_content_description = 2131820544;

}
