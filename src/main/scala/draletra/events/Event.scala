/*
 * Empty marker trait; the test's event classes extend it.
 */
package draletra.events

trait Event
