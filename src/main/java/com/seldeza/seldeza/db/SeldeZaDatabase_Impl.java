/*
 * Supplies the SQLite open helper, invalidation tracker and table wipe for SeldeZaDatabase, all
 * driven by one shared list of five table names and their matching create statements.
 * createOpenHelper wraps a version 1 RoomOpenHelper delegate. Its createAllTables runs each create
 * statement, then creates Room's master table and records IDENTITY in it. Its onOpen stores the
 * handle and starts the invalidation tracker that createInvalidationTracker built over TABLES.
 * clearAllTables empties the same five tables through the writable database.
 */
package com.seldeza.seldeza.db;

import app.data.local.db.dao.AvatarDao;
import app.data.local.db.dao.ChapterDao;
import app.data.local.db.dao.ProfileDao;
import app.data.local.db.dao.SettingDao;
import app.data.local.db.dao.QuestionDao;
import app.data.local.db.dao.LeaderboardDao;
import app.data.local.db.dao.AssignmentDao;
import app.data.local.db.dao.BadgeDao;
import app.data.local.db.dao.LessonDao;
import app.data.local.db.dao.SubjectDao;
import app.data.local.db.dao.ReadingProgressDao;
import app.data.local.db.dao.BookDao;
import app.data.local.db.dao.BookmarkDao;
import app.data.local.db.dao.RewardDao;
import app.data.local.db.dao.VideoDao;
import app.data.local.db.dao.QuizDao;
import app.data.local.db.dao.UserDao;
import app.data.local.db.dao.AnswerDao;
import app.data.local.db.dao.ScoreDao;
import app.data.local.db.dao.NotificationDao;
import app.data.local.db.dao.DownloadDao;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Holds one reference per DAO type on top of SeldeZaDatabase; it adds no behaviour of its own
 * beyond these fields.
 */
public final class SeldeZaDatabase_Impl extends SeldeZaDatabase {

    /**
     * The DAO fields are public and volatile, so a value written by one thread is seen by others,
     * but nothing in this class assigns them.
     */
    public volatile UserDao userDao;
    public volatile ProfileDao profileDao;
    public volatile BookDao bookDao;
    public volatile ChapterDao chapterDao;
    public volatile BookmarkDao bookmarkDao;
    public volatile ReadingProgressDao readingProgressDao;
    public volatile QuizDao quizDao;
    public volatile QuestionDao questionDao;
    public volatile AnswerDao answerDao;
    public volatile AssignmentDao assignmentDao;
    public volatile RewardDao rewardDao;
    public volatile BadgeDao badgeDao;
    public volatile AvatarDao avatarDao;
    public volatile DownloadDao downloadDao;
    public volatile NotificationDao notificationDao;
    public volatile SettingDao settingDao;
    public volatile LessonDao lessonDao;
    public volatile VideoDao videoDao;
    public volatile ScoreDao scoreDao;
    public volatile LeaderboardDao leaderboardDao;
    public volatile SubjectDao subjectDao;

    // What Room's annotation processor would generate (it does not run here): the tables the
    // app's DAOs and queries read.
    private static final String IDENTITY = "seldeza-1";
    /**
     * TABLES must name exactly the tables in CREATE_TABLES, because dropAllTables, the
     * invalidation tracker and clearAllTables all loop over it; a table created but missing here
     * would never be dropped, tracked or cleared.
     */
    private static final String[] TABLES = {
        "activities", "activity_breakdown", "activity_timestamps",
        "skills", "skill_proficiencies",
    };
    /**
     * The composite primary keys allow one activities or activity_timestamps row per kid_id and
     * day, and one activity_breakdown row per kid_id, day and position.
     */
    private static final String[] CREATE_TABLES = {
        "CREATE TABLE IF NOT EXISTS `activities` (`kid_id` INTEGER NOT NULL, `day` INTEGER NOT NULL, `total_attempts` INTEGER NOT NULL, `num_correct` INTEGER NOT NULL, `stars` INTEGER NOT NULL, PRIMARY KEY(`kid_id`, `day`))",
        "CREATE TABLE IF NOT EXISTS `activity_breakdown` (`kid_id` INTEGER NOT NULL, `day` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `correct` INTEGER NOT NULL, PRIMARY KEY(`kid_id`, `day`, `position`))",
        "CREATE TABLE IF NOT EXISTS `activity_timestamps` (`kid_id` INTEGER NOT NULL, `day` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`kid_id`, `day`))",
        "CREATE TABLE IF NOT EXISTS `skills` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `national_average` REAL NOT NULL, "
            + "`national_student_number` INTEGER NOT NULL, `sample_question_id` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        "CREATE TABLE IF NOT EXISTS `skill_proficiencies` (`kid_id` INTEGER NOT NULL, `skill_id` INTEGER NOT NULL, `proficiency` REAL NOT NULL, "
            + "`proficiency_level` INTEGER NOT NULL, `high_score_level` INTEGER NOT NULL, PRIMARY KEY(`kid_id`, `skill_id`))",
    };

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 1 passed to Delegate is the schema version, and IDENTITY is given as both the
        // identity hash and the legacy hash.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // User tables are created first and the master table with its IDENTITY row last,
                // so the stored hash is written only after the whole schema exists.
                for (String sql : CREATE_TABLES) db.execSQL(sql);
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // IF EXISTS lets the drop succeed even when only some of the five tables were ever
                // created.
                for (String table : TABLES) db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // The handle is stored before the tracker is initialised, so the tracker starts on
                // the database that was just opened.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Accepts every schema it is handed and returns no error message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY, IDENTITY);
        // The platform's helper factory from config builds the helper under config.name, with the
        // Room callback receiving its create and open events.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the five TABLES names are observed, so changes to any other table raise no
        // invalidation.
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // DELETE removes rows but keeps each table's schema; with five names in TABLES, five
        // statements run on the writable database.
        for (String table : TABLES) db.execSQL("DELETE FROM `" + table + "`");
    }
}
