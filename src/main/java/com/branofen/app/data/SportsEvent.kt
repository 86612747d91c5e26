package com.branofen.app.data

/**
 * matchTimestamp is in seconds; sources build it as kickoff milliseconds divided by 1000.
 */
data class SportsEvent(
    val id: String,
    val name: String,
    val category: String,
    val league: String?,
    val streamKey: String,
    val matchTimestamp: Long,
    val viewers: Long?,
    val sources: List<StreamSource>,
    val team1Name: String?,
    val team2Name: String?,
    /** Name of the [Source] this event came from. */
    val source: String,
)
