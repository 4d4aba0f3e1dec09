/*
 * Defines an exception that carries a numeric code next to its message, plus a shared table that
 * turns server error strings into numeric codes.
 */
package com.seldeza.api

class ApiException(val code: Int, message: String) : Exception(message) {
    companion object {
        @JvmStatic
        fun invalidResponse(): ApiException {
            // Code 1 is positive, unlike every value in the table below.
            return ApiException(1, "Invalid server response.")
        }

        // server error code strings mapped to numeric error codes
        val errorCodes: HashMap<String, Int> by lazy {
            // The lazy delegate builds this table once, on first access; every later read returns
            // that same HashMap instance, so any change made to it is seen by all callers.
            val map = HashMap<String, Int>()
            map["ER001"] = -1;
            map["ER002"] = -1002;
            map["ER003"] = -1003;
            map["ER005"] = -103;
            map["ER006"] = -123;
            map["ER007"] = -301;
            map["ER008"] = -302;
            map["ER009"] = -1004;
            map["ER010"] = -1005;
            map["ER011"] = -1006;
            map["ERUKN"] = -399;
            map["ERQR001"] = -125;
            map["ERQR002"] = -126;
            map["ERQR005"] = -1007;
            map["ERGMAPI001"] = -1001;
            map["ERGMAPI002"] = -202;
            map["ERGMAPI003"] = -102;
            map["ERGMAPI004"] = -203;
            map["ERGMAPI005"] = -201;
            map["ERGMAPI006"] = -101;
            map["ERGMAPI007"] = -128;
            map["ERGMAPI008"] = -1008;
            map["ERGMAPI009"] = -1009;
            map
        }
    }
}
