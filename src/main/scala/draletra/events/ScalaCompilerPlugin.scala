/*
 * Warns at compile time about constructed events that are not nested in any publishing call. One
 * plugin component runs after the typer phase, so trees carry types. For each compilation unit it
 * collects applications typed as Event. Each application typed Future[PublishedEvent] then claims
 * one event nested inside it, and every event left unclaimed gets a warning.
 */
package draletra.events

import scala.tools.nsc.plugins._
import scala.tools.nsc.{Global, Phase}

class UnpublishedEventsPlugin(override val global: Global) extends Plugin {

  override val name: String = "draletra-unpublished-events-plugin"
  override val description: String = "a compiler plugin that checks code for events that aren't published"
  override val components: List[PluginComponent] = List[PluginComponent](new ScalaCompilerPluginComponent(global))
}

class ScalaCompilerPluginComponent(val global: Global) extends PluginComponent {

  override val phaseName: String = "find-unpublished-events"
  override val runsAfter: List[String] = List[String]("typer")

  import global._

  override def newPhase(prev: Phase): Phase = new StdPhase(prev) {

    def apply(unit: CompilationUnit): Unit = {
      // Wrapping typeOf in Try turns the phase into a no-op for this unit when typeOf[Event]
      // throws.
      scala.util.Try(typeOf[Event]).foreach { eventTpe =>
        val events = unit.body.filter(tree => isApplyOfTpe(tree, eventTpe))
        if (events.nonEmpty) {
          // Each publish removes at most one event, so a single publish call containing two events
          // still leaves one of them warned on.
          unit.body.filter(isEventPublish).foldLeft(events.toSet[Tree])(filterPublished).foreach { tree =>
            global.warning(tree.pos, "looks like an event that lacks publishing")
          }
        }
      }
    }

    // An application whose type conforms to the target, ignoring Nothing (which conforms to everything)
    private def isApplyOfTpe(tree: Tree, targetTpe:Type): Boolean = {
      tree match {
        // Option guards against tree.tpe being null on trees the typer left untyped.
        case _: Apply => Option(tree.tpe).exists(tpe => !(tpe =:= typeOf[Nothing]) && (tpe <:< targetTpe))
        case _ => false
      }
    }

    private def isEventPublish(tree: Tree): Boolean = {
      isApplyOfTpe(tree, typeOf[scala.concurrent.Future[draletra.events.PublishedEvent]])
    }

    // Drops the first still-unpublished event found inside the publishing tree
    private def filterPublished(remainingEventTrees: Set[Tree], eventPublishTree: Tree): Set[Tree] = {
      val event = eventPublishTree.find(remainingEventTrees.contains)
      event.map(remainingEventTrees - _).getOrElse(remainingEventTrees)
    }
  }
}
