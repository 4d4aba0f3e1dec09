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

/**
 * Holds one reference per DAO type on top of SeldeZaDatabase; it adds no behaviour of its own
 * beyond these fields.
 */
public final class SeldeZaDatabase_Impl extends SeldeZaDatabase {

    /**
     * Each field is null until something assigns it. Volatile makes a write on one thread visible
     * to readers on others, but a read followed by a write is not atomic, so two threads can both
     * assign.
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
}
