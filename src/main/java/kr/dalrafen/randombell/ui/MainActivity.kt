/*
 * Hosts the main screen: one AppViewModel from ViewModelProvider, kept across configuration
 * changes, is passed to MainScreen inside MaterialTheme. onResume refreshes that view model's
 * state.
 */
package kr.dalrafen.randombell.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {

    private lateinit var vm: AppViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = ViewModelProvider(this)[AppViewModel::class.java]
        setContent {
            MaterialTheme {
                MainScreen(vm)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Permissions and the ringtone may have changed in the system's screens.
        vm.refresh()
    }
}
