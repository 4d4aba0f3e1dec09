package d.a.a.a

import com.seldeza.api.ApiClient
import com.seldeza.seldeza.db.SeldeZaDatabase
import d.a.a.j0.z.SkillProficiencyDao

/** The insights screens' data: the API, and the skill proficiencies kept in Room. */
class InsightsRepository(val api: ApiClient, database: SeldeZaDatabase) {
    val skillProficiencyDao by lazy { SkillProficiencyDao(database) }
}
