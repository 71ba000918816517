package com.maverick.events;

/**
 * Stand-in for the SSH daemon's event, which file factories may populate.
 */
public class Event {
}
