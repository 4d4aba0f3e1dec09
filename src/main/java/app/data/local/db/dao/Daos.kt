package app.data.local.db.dao

// DAO types SeldeZaDatabase_Impl declares fields for; nothing in the app calls them, so they stay empty.

interface AnswerDao
interface AssignmentDao
interface AvatarDao
interface BadgeDao
interface BookDao
interface BookmarkDao
interface ChapterDao
interface DownloadDao
interface LeaderboardDao
interface LessonDao
interface NotificationDao
interface ProfileDao
interface QuestionDao
interface QuizDao
interface ReadingProgressDao
interface RewardDao
interface ScoreDao
interface SettingDao
interface SubjectDao
interface UserDao
interface VideoDao
