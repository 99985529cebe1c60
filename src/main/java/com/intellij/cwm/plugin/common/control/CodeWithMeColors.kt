package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  const val COLOR_BUCKETS = 8

  // The bucket the name hashes to, or the next one nobody holds while one is free.
  fun calculateColorBucketForUser(name: String, occupiedBuckets: ArrayList<Int>): Int {
    // floorMod keeps negative hash codes in range: a hash of -3 gives bucket 5.
    val start = Math.floorMod(name.hashCode(), COLOR_BUCKETS)
    // With all 8 buckets taken, the user shares the bucket its name hashes to.
    return (0 until COLOR_BUCKETS).map { (start + it) % COLOR_BUCKETS }.firstOrNull { it !in occupiedBuckets } ?: start
  }
}
