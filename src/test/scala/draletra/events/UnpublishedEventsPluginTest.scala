/*
 * Compiles small sources with the plugin in an in-process Global and checks which source lines get
 * its warning; each test builds on a shared prelude, and every compile must end without errors.
 */
package draletra.events

import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.Test
import scala.reflect.internal.util.BatchSourceFile
import scala.tools.nsc.{Global, Settings}
import scala.tools.nsc.reporters.StoreReporter

class UnpublishedEventsPluginTest {

  private val prelude = "import draletra.events._\nclass E extends Event\n" +
    "object P { def publish(e: Event): scala.concurrent.Future[PublishedEvent] = ??? }\n"

  // Compiles the code with the plugin loaded through its descriptor, and returns the lines it warned at
  private def warnedLines(code: String, classpath: String = "-usejavacp"): List[Int] = {
    val settings = new Settings
    settings.processArgumentString(s"$classpath -Xplugin:target/classes -Ystop-after:find-unpublished-events")
    val reporter = new StoreReporter(settings)
    val global = new Global(settings, reporter)
    new global.Run().compileSources(List(new BatchSourceFile("test.scala", code)))
    assertFalse(reporter.hasErrors)
    reporter.infos.toList.filter(_.msg == "looks like an event that lacks publishing").map(_.pos.line)
  }

  @Test def warnsAtUnpublishedEventsOnly(): Unit = {
    assertEquals(List(5), warnedLines(prelude + "object Q {\n  val unpublished = new E\n  P.publish(new E)\n}"))
  }

  @Test def publishClearsOneEventAndNothingIsNoEvent(): Unit = {
    // Of two events in an if, publish clears only one; a sys.error branch is Nothing, not an
    // event.
    assertEquals(List(5), warnedLines(prelude +
      "object Q {\n  P.publish(if (true) new E else new E)\n  P.publish(if (true) sys.error(\"x\") else new E)\n}"))
  }

  @Test def skipsCompilationWithoutEvent(): Unit = {
    // Only the jar holding Option is on the classpath, so Event cannot be found.
    val library = classOf[Option[_]].getProtectionDomain.getCodeSource.getLocation.getPath
    assertEquals(Nil, warnedLines("object Q { val o = Option(1) }", s"-classpath $library"))
  }
}
