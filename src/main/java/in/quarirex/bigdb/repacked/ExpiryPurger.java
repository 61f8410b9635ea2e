package in.quarirex.bigdb.repacked;

import android.os.Handler;

import in.quarirex.bigdb.BigDB;

/**
 * Background task that periodically purges expired entries from the database.
 * Uses a Handler to reschedule itself at the configured interval.
 */
public final class ExpiryPurger implements Runnable {
  private final BigDB database;
  private int intervalSeconds;

  public ExpiryPurger(final BigDB db, final int intervalSeconds) {
    this.database = db;
    this.intervalSeconds = intervalSeconds;
  }

  @Override
  public void run() {
    database.PurgeExpired();
    Handler handler = BigDB.getHandler(database);
    // Reposts itself after every purge, so it repeats until removed from the handler; the long
    // multiply turns 30 seconds into 30000 ms without int overflow.
    handler.postDelayed(this, intervalSeconds * 1000L);
  }
}
