/*
 * Supplies the activity's default view-model factory on each call, as a no-argument function.
 */
package fr.brivetor.zapi.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
