// Stand-in for the runtime com.mineza.door, which this project builds on: only what the project calls.
package com.mineza.door.util

import com.mineza.door.room.RoomDatabase

class NodeIdAuthCache(db: RoomDatabase)
