package d.a.a.j0

import android.content.Context
import androidx.room.Room
import com.seldeza.api.ApiClient
import com.seldeza.seldeza.R
import com.seldeza.seldeza.db.SeldeZaDatabase

/** Provides the data layer: the API client, the session and the local database. */
class DataModule {
    /** The API's base URL, read at each request: the `seldeza.api.url` system property when set (a run or a test), else the resource. */
    fun apiClient(context: Context): ApiClient =
        ApiClient { System.getProperty("seldeza.api.url") ?: context.getString(R.string.api_base_url) }

    fun session(context: Context, api: ApiClient): Session = Session(context, api)

    fun database(context: Context): SeldeZaDatabase =
        Room.databaseBuilder(context, SeldeZaDatabase::class.java, "seldeza.db").build()
}
