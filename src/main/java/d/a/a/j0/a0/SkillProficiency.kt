package d.a.a.j0.a0

/** High-score grades of a skill; value is the grade as the server and the database store it. */
class SkillProficiency {
    enum class Level(val value: Short) {
        INCOMPLETE(0), A(1), B(2), C(3), D(4)
    }
}
