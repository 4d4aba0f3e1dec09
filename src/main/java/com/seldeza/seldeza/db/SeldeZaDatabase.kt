/*
 * An abstract Room database type that declares no tables or DAOs of its own.
 */
package com.seldeza.seldeza.db

import androidx.room.RoomDatabase

abstract class SeldeZaDatabase: RoomDatabase() {

}
