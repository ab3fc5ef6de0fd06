// Stand-in for the outside reasons why events are dropped before upload.
package metrics;

public enum DropReason {
    MESSAGE_TOO_OLD
}
