package unnamed

import app.client.core.model.Country

/** 0 keeps the given order (the priority list's; the sort is stable), 1 sorts by name. */
class CountryComparator(private val index: Int) : Comparator<Country> {
    override fun compare(a: Country, b: Country): Int = if (index == 0) 0 else a.name.compareTo(b.name)
}
