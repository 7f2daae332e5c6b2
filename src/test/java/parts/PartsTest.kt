/*
 * Checks small app helpers in isolation: a view-model factory built from per-class initializers,
 * the DataWrap result holder, the ResultLiveData that publishes state-and-data pairs, and the
 * formatting of dates, file sizes and resources. Each test builds its own objects, so no test
 * depends on another having run first. The date test sets the JVM default time zone to UTC before
 * formatting, so the expected strings hold on any machine.
 */
package parts

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.media.DataWrap
import app.media.ResultLiveData
import app.media.formatDate
import app.media.formatFileSize
import app.resources.ResourceHelper
import app.viewmodel.InitializerViewModelFactoryBuilder
import com.mob.lee.fastair.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    class Named(val name: String) : ViewModel()
    class Other : ViewModel()

    @Test
    fun factoryCreatesTheLastRegisteredViewModel() {
        /**
         * A real ComponentActivity serves as the ViewModelStoreOwner, so ViewModelProvider has to
         * go through the built factory.
         */
        val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val factory = InitializerViewModelFactoryBuilder().apply {
            addInitializer(Named::class) { Named("first") }
            addInitializer(Named::class) { Named("second") }
        }.build()
        /**
         * Both initializers are registered for the same class and the later one replaces the
         * earlier, so "second" comes back. A class with no initializer makes the factory throw.
         */
        assertEquals("second", ViewModelProvider(owner, factory)[Named::class.java].name)
        assertThrows(IllegalArgumentException::class.java) { ViewModelProvider(owner, factory)[Other::class.java] }
    }

    @Test
    fun dataWrapAndResultStates() {
        assertTrue(DataWrap.success("x").isSuccess)
        assertFalse(DataWrap<String>(1, msg = "no").isSuccess)
        // success() must build code 0, since it equals DataWrap(0, "x"). The message also takes
        // part in equals and hashCode.
        assertEquals(DataWrap.success("x"), DataWrap(0, "x"))
        assertEquals(DataWrap.success("x").hashCode(), DataWrap(0, "x").hashCode())
        assertNotEquals(DataWrap(0, "x", "m"), DataWrap(0, "x"))
        val live = ResultLiveData<String>()
        val seen = ArrayList<Pair<Int, String?>>()
        live.observeForever { seen.add(it) }
        live.setSuccess("a")
        live.setSuccess("b")
        live.setError()
        live.setStatusMessage("m")
        // Runs queued main-looper work so that every value set reaches the observer before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        // The first pair is the value the observer receives when it registers. Each of the four
        // calls then adds one pair in order, so no value is merged away, and setStatusMessage
        // carries no data.
        assertEquals(listOf(2 to null, 3 to "a", 3 to "b", 5 to null, 6 to null), seen)
        assertEquals(6, live.state)
    }

    @Test
    fun formatsDatesSizesAndResources() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // 123456789 ms is 1 day, 10 h and 17 min past the epoch. The expected string shows that
        // the default pattern puts the month before the day and drops the seconds.
        assertEquals("01/02/1970 10:17", 123456789L.formatDate())
        assertEquals("1970", 0L.formatDate("yyyy"))
        val context = RuntimeEnvironment.getApplication()
        // 2000 bytes come out as 2.00 kB, so the unit here is 1000 bytes.
        assertEquals("2.00 kB", 2000L.formatFileSize(context))
        assertEquals(context.getColor(R.color.color_red), ResourceHelper.getColorStateList(context, R.color.color_red).defaultColor)
        assertNotNull(ResourceHelper.getDrawable(context, R.drawable.ic_action_file_upload))
    }
}
