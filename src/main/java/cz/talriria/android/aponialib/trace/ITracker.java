/*
 * Contract for analytics trackers: starting a session, and recording an event by category, action
 * and label.
 */
package cz.talriria.android.aponialib.trace;

public interface ITracker
{
    void StartSession();
    void TrackEvent(String category, String action, String label);
}
