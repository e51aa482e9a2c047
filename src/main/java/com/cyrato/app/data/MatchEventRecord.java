/*
 * Immutable record of one event in a match: its sequence number, an optional player id (a boxed
 * Long, so it may be null), event type, value, note and creation time. A null note is stored as
 * "".
 */
package com.cyrato.app.data;

public final class MatchEventRecord { public final int sequence; public final Long playerId; public final String eventType; public final int value; public final String note; public final long createdAt; public MatchEventRecord(int sequence, Long playerId, String eventType, int value, String note, long createdAt) { this.sequence=sequence; this.playerId=playerId; this.eventType=eventType; this.value=value; this.note=note == null ? "" : note; this.createdAt=createdAt; } }
