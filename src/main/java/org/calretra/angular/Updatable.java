/*
 * A single per-tick hook, implemented by the timed sprites, which subtract the multiplier from
 * their remaining time.
 */
package org.calretra.angular;

interface Updatable
{
    void update(float timeMultiplier);
}
