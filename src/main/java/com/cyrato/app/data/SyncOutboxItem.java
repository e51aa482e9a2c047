/*
 * Immutable row of the sync outbox. It names an entity type and local id, the operation, an
 * idempotency key and the number of attempts made so far. The last error is stored as "" when null
 * is passed.
 */
package com.cyrato.app.data;

public final class SyncOutboxItem { public final long id; public final String entityType; public final long entityLocalId; public final String operation; public final String idempotencyKey; public final int attemptCount; public final String lastError; public SyncOutboxItem(long id, String entityType, long entityLocalId, String operation, String idempotencyKey, int attemptCount, String lastError) { this.id=id; this.entityType=entityType; this.entityLocalId=entityLocalId; this.operation=operation; this.idempotencyKey=idempotencyKey; this.attemptCount=attemptCount; this.lastError = lastError == null ? "" : lastError; } }
