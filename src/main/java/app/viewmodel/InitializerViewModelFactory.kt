/*
 * Builds view models by matching the requested class against registered initializers and calling
 * the match with the given extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class InitializerViewModelFactory(vararg initializers: ViewModelInitializer<*>) :
    ViewModelProvider.Factory {
    private val initializers = initializers

    override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, CreationExtras.Empty)

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null
        // The loop does not stop at a match, so when two initializers share a class the last one
        // wins.
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                viewModel = initializer.initializer(extras) as T
            }
        }
        // Matching uses exact class equality, so an initializer registered for a subclass never
        // serves its parent.
        if (viewModel == null) throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        return viewModel
    }
}
