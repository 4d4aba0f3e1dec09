package com.seldeza.seldeza.insights

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.common.core.model.skill.SkillProficiencies
import com.seldeza.api.ApiException
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.Syllabus
import com.seldeza.seldeza.data.model.Topic
import com.seldeza.seldeza.data.model.TopicLevel
import com.seldeza.seldeza.data.settings.LevelOptions.LevelMode
import d.a.a.a.InsightsRepository
import d.a.a.c.ScreenTracker
import d.a.a.j0.Session
import d.a.a.j0.a0.SkillProficiency
import d.a.a.j0.z.SkillProficiencyDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The topic screens' state for the selected child, shared at activity scope: the topics of the
 * child's level (or syllabus) with their skills, kept in Room too, the level mode, the levels and
 * syllabi to choose from. Another selected child reloads it.
 */
class SkillDetailsViewModel(
    private val repository: InsightsRepository,
    session: Session,
    val screenTracker: ScreenTracker,
    private val context: Context
) : ViewModel() {
    private val selectedKidId = session.selectedKidId
    private var kidId = 0L
    val currentLevelLiveData = MutableLiveData<Int>()
    val levelModeLiveData = MutableLiveData(LevelMode.Standard)
    val standardRefreshingLiveData = MutableLiveData(false)
    val highScoresRefreshingLiveData = MutableLiveData(false)
    val topics = MutableLiveData<List<Topic>>(emptyList())
    private val standardLevels = MutableLiveData<List<TopicLevel>>(emptyList())
    private val highScoresLevels = MutableLiveData<List<TopicLevel>>(emptyList())
    val syllabus = MutableLiveData<Syllabus?>()
    val syllabi: LiveData<List<Syllabus>> by lazy { MutableLiveData<List<Syllabus>>().also(::loadSyllabi) }
    /** False when the child's topics follow a syllabus rather than a chosen level. */
    var isLevelSelectionEnabled = true
        private set
    /** High scores are kept per level, so a syllabus has none. */
    val showHighScores get() = isLevelSelectionEnabled
    val sheetToShow = MutableLiveData<Once<Unit>>()
    val navigationEvent = MutableLiveData<Once<Int>>()
    val tabChanges: LiveData<List<Topic>> = topics

    /** The child's proficiency in all skills of the level (or syllabus). */
    val skillProficiencyViewModel: LiveData<TopicLevel?> = Transformations.map(topics) { topics ->
        val title = if (isLevelSelectionEnabled) currentLevelLiveData.value?.let { context.getString(R.string.insights_level, it) } else syllabus.value?.name
        title?.let { TopicLevel(0, it, null, topics.flatMap { t -> t.skills.map { s -> s.proficiencyLevel } }) }
    }
    val standardTitleLiveData: LiveData<String> = Transformations.map(currentLevelLiveData) { it?.let { context.getString(R.string.insights_level, it) } }
    val highScoresTitleLiveData: LiveData<String> = Transformations.map(currentLevelLiveData) { it?.let { context.getString(R.string.insights_high_scores_level, it) } }
    val toolbarTitleLiveData: LiveData<String> = Transformations.map(syllabus) { it?.name ?: "" }

    private val kidObserver = Observer<Long> { kidId ->
        this.kidId = kidId
        currentLevelLiveData.value = null
        topics.value = emptyList()
        standardLevels.value = emptyList()
        highScoresLevels.value = emptyList()
        load(0, LevelMode.Standard)
    }

    init {
        selectedKidId.observeForever(kidObserver)
    }

    override fun onCleared() = selectedKidId.removeObserver(kidObserver)

    /** Topics can always be opened: no plan limits them (the app sells none). */
    fun canClickOnTopics() = true

    fun loadSkillSummary(level: Int) = fetchStandardTopics(level)

    fun fetchStandardTopics(level: Int) = load(level, LevelMode.Standard)

    fun fetchHighScoresTopics(level: Int) = load(level, LevelMode.HighScores)

    /** The levels with the child's proficiencies (Standard) or high-score grades (HighScores) in them. */
    fun levelsLiveData(mode: LevelMode = levelModeLiveData.value!!): LiveData<List<TopicLevel>> =
        if (mode == LevelMode.HighScores) highScoresLevels else standardLevels

    /** The topic at the current level; its subtitle names the skill. */
    fun getTopicProficiency(topicId: Long, skillId: Long): LiveData<TopicLevel?> = Transformations.map(topics) { topics ->
        topics.firstOrNull { it.topic.id == topicId }?.let { t -> TopicLevel.of(t, t.skills.firstOrNull { it.skillId == skillId }?.name) }
    }

    /** The level sheet's choice: saved as the child's level, whose topics then show in the mode. */
    fun selectLevel(level: Int, mode: LevelMode) {
        // Set before the reply, so what loads meanwhile (a high-score screen's topics) is of this level.
        currentLevelLiveData.value = level
        levelModeLiveData.value = mode
        load(level, mode) { repository.api.post("/kids/$kidId/level", JSONObject().put("level", level)) }
    }

    /** Makes the syllabus the child's, whose topics then show. */
    fun selectSyllabus(syllabusId: Long) =
        load(0, LevelMode.Standard) { repository.api.post("/kids/$kidId/syllabus", JSONObject().put("syllabusId", syllabusId)) }

    private fun loadSyllabi(into: MutableLiveData<List<Syllabus>>) = viewModelScope.launch {
        try {
            into.value = objects(repository.api.get("/syllabi").getJSONArray("data")).map { Syllabus(it.getLong("id"), it.getString("name")) }
        } catch (e: ApiException) {
            // No list to choose from; the screen stays empty.
        }
    }

    /** Loads the topics of a level (0: the child's own) and what shows with them; a failed load keeps what shows. */
    private fun load(level: Int, mode: LevelMode, request: (suspend () -> JSONObject)? = null) {
        val kidId = kidId
        val refreshing = if (mode == LevelMode.Standard) standardRefreshingLiveData else highScoresRefreshingLiveData
        refreshing.value = true
        viewModelScope.launch {
            try {
                val reply = request?.invoke() ?: repository.api.get("/kids/$kidId/levels/$level/topics")
                if (kidId == this@SkillDetailsViewModel.kidId) show(kidId, reply, mode)
            } catch (e: ApiException) {
                // Pull to refresh tries again.
            }
            refreshing.value = false
        }
    }

    private suspend fun show(kidId: Long, reply: JSONObject, mode: LevelMode) {
        val list = objects(reply.getJSONArray("topics")).map { t ->
            Topic(Topic.Info(t.getLong("id"), t.getString("name"), t.getBoolean("hots")), objects(t.getJSONArray("skills")).map { skill(kidId, it) })
        }
        withContext(Dispatchers.IO) { repository.skillProficiencyDao.save(list.flatMap { it.skills }) }
        isLevelSelectionEnabled = reply.getBoolean("levelSelection")
        syllabus.value = reply.optJSONObject("syllabus")?.let { Syllabus(it.getLong("id"), it.getString("name")) }
        val level = reply.getInt("level")
        if (level != 0) currentLevelLiveData.value = level
        // A level's high-score grades A-D show in the mastery to beginning bands.
        (if (mode == LevelMode.HighScores) highScoresLevels else standardLevels).value = objects(reply.getJSONArray("levels")).map { l ->
            val bands = if (mode == LevelMode.Standard) ints(l.getJSONArray("proficiencyLevels"))
            else ints(l.getJSONArray("highScoreLevels")).map { if (it == 0) 0 else 5 - it }
            TopicLevel(l.getInt("level"), context.getString(R.string.insights_level, l.getInt("level")), null, bands.map { SkillProficiencies.Level.values()[it] })
        }
        topics.value = list
        // A child without a level or syllabus yet is asked to choose one.
        if (isLevelSelectionEnabled && level == 0) sheetToShow.value = Once(Unit)
        if (!isLevelSelectionEnabled && syllabus.value == null) navigationEvent.value = Once(R.id.syllabusSelectionFragment)
    }

    private fun skill(kidId: Long, j: JSONObject) = SkillProficiencyDetails(
        kidId, j.getLong("id"), j.getString("name"), j.getDouble("nationalAverage").toFloat(), j.getInt("nationalStudentNumber"),
        j.getDouble("proficiency").toFloat(), SkillProficiencies.Level.values()[j.getInt("proficiencyLevel")],
        SkillProficiency.Level.values().first { it.value.toInt() == j.getInt("highScoreLevel") }, j.getLong("sampleQuestionId")
    )

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private fun ints(a: JSONArray) = (0 until a.length()).map { a.getInt(it) }

    class ViewModelFactory(
        private val repository: () -> InsightsRepository,
        private val session: Session,
        private val screenTracker: ScreenTracker,
        private val context: Context
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SkillDetailsViewModel(repository(), session, screenTracker, context) as T
    }
}
