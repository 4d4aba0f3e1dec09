/*
 * Shows a list of countries and returns the chosen code to the caller as RESULT_OK with the
 * COUNTRY_CODE extra. The back button finishes without setting a result, so the caller sees a
 * cancelled result. The list is built in a coroutine: first the priority countries from a resource
 * array, then every other country, with a one-letter header string before each new initial. The
 * result is posted to a LiveData that feeds the adapter.
 */
package com.seldeza.seldeza.user

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import app.client.core.databinding.ActivityCountrySelectorBinding
import app.client.core.login.CountriesAdapter
import app.client.core.model.Country
import com.seldeza.seldeza.R
import d.d.c.u.SignInHelpers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.CountryComparator

class CountrySelectorActivity : AppCompatActivity() {

    companion object {
        /**
         * AuthFragment reads the result with this same key.
         */
        val countryCodeExtraKey = "COUNTRY_CODE"
    }

    /**
     * Typed List<Any> because it mixes Country items with String letter headers.
     */
    private val countries = MutableLiveData<List<Any>>()

    private lateinit var countriesAdapter: CountriesAdapter


    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.statusBarColor = Color.WHITE
        val binding: ActivityCountrySelectorBinding = DataBindingUtil.setContentView(this, R.layout.activity_country_selector)

        binding.backButton.setOnClickListener {
            finish()
        }

        countriesAdapter = CountriesAdapter { countryCode ->
            val result = Intent()
            result.putExtra(countryCodeExtraKey, countryCode)
            setResult(RESULT_OK, result)
            finish()
        }
        binding.countryListView.adapter = countriesAdapter
        // Observed with the activity's lifecycle, so the adapter receives lists only while the
        // activity is active.
        countries.observe(this) {
            countriesAdapter.submitList(it)
        }

        // GlobalScope.launch runs on a background dispatcher, which is why the result is sent with
        // postValue rather than setValue.
        GlobalScope.launch {
            val priorityCountries = resources.getStringArray(R.array.priority_countries)
            val priorityCountryCodes = priorityCountries.asList()
            // country code to country
            val allCountriesMap: Map<String, Country> = SignInHelpers.countriesByCode(this@CountrySelectorActivity)
            // Removing the priority codes keeps any country from appearing in both sections.
            val regularCountryCodes = allCountriesMap.keys.minus(priorityCountryCodes)
            val prioritizedCountries = priorityCountryCodes.map {
                // Every entry in priority_countries must be a key of the map, or this throws and
                // no list is posted.
                allCountriesMap[it] ?: throw IllegalStateException("Non-existent country")
            }.sortedWith(CountryComparator(0))
            // This lookup cannot miss, because the codes come from the map's own keys.
            val regularCountries = regularCountryCodes.map {
                allCountriesMap[it] ?: throw IllegalStateException("Non-existent country")
            }.sortedWith(CountryComparator(1))
            val items = ArrayList<Any>(prioritizedCountries.size + regularCountries.size)
            items.addAll(prioritizedCountries)
            // a letter header goes before each new initial of the regular countries
            var previousLetter: String? = null
            for (regularCountry in regularCountries) {
                // Throws on an empty name. Letters compare by case, so "a" and "A" would get
                // separate headers.
                val letter = regularCountry.name.substring(0, 1)
                // For example, Albania, Algeria and Belgium give "A", Albania, Algeria, "B",
                // Belgium.
                if (letter != previousLetter) {
                    previousLetter = letter
                    items.add(letter)
                }
                items.add(regularCountry)
            }
            countries.postValue(items)
        }
    }
}
