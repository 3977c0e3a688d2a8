// Stand-in for the runtime com.mineza.door, which this project builds on: the logger its caller hands in.
package com.mineza.door.log

interface DoorLogger
