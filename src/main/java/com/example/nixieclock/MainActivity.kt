/*
 * Runs the app as one activity that hosts the navigation graph and ties the bottom bar and action
 * bar to a single NavController. The bottom bar is hidden on the scanner screen. A disconnect menu
 * item clears the back stack and returns to the scanner. onCreate must assign curNavController
 * before anything uses it.
 */
package com.example.nixieclock

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Being lateinit, calling navigateToScanner before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var curNavController : NavController


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Inicjalizacja navControllera
        curNavController = navHostFragment.navController

        // Destinations in this set count as top-level, so the action bar shows no Up arrow on
        // them; only screens outside the set get one.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.scanner, R.id.alarmFragment, R.id.timerFragment,
                R.id.statusFragment, R.id.stopwatchFragment, R.id.settingsFragment
            )
        )

        setupNavBarVisibility(curNavController)
        setupActionBarWithNavController(curNavController, appBarConfiguration)
        navView.setupWithNavController(curNavController)
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Metoda łącząca bottomNavBar z navController oraz ustawiająca jego visibility
     */
    private fun setupNavBarVisibility(navController: NavController) {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNavigationView.setupWithNavController(navController)
        // The listener runs on each destination change, so the bar is hidden only while the
        // scanner is current and shown everywhere else.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val bottomNavVisible = destination.id != R.id.scanner // Fragment, w którym nie chcemy mieć bottomNavBar
            // GONE rather than INVISIBLE, so the hidden bar also gives up its layout space.
            bottomNavigationView.visibility = if (bottomNavVisible) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.options_menu, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the disconnect item is handled here; any other id goes to the superclass.
        return when (item.itemId) {
            R.id.disconnect -> {
                navigateToScanner()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Up is routed through back handling, so the Up arrow and the Back button pop the same entry.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Czyści stos nawigacji i przechodzi do ekranu skanera
     */
    fun navigateToScanner(){
        // Popping the graph's own id inclusively removes every entry, so the scanner is not
        // stacked on top of earlier screens.
        curNavController.popBackStack(R.id.mobile_navigation, true)
        curNavController.navigate(R.id.scanner)
    }
}
