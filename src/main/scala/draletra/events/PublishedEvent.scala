/*
 * Empty marker trait, used as the Future result type of publish.
 */
package draletra.events

trait PublishedEvent
