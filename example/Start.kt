// Plays the IDE's part and no more: sets up the stand-in application, connects one client through
// ClientSessionsManager (the host user accepts it, or declines it when the first argument is `decline`), prints
// the wire's accept result and, for an accepted client, runs the startup coroutines on that client's session.

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.JoinRequestDialog
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.codeWithMe.connection.ClientHandshake
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedWireStatus
import com.jetbrains.rd.platform.codeWithMe.connection.HandshakeDetails
import com.jetbrains.rd.platform.codeWithMe.connection.WireAcceptResult
import com.jetbrains.rd.platform.codeWithMe.core.session.model.ModelStartResult
import com.jetbrains.rd.platform.codeWithMe.core.session.model.StartableModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.clients.ClientInfo
import com.jetbrains.rdserver.clients.ClientSessionsManager
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.startup.ModelStartCoroutine
import com.jetbrains.rdserver.startup.ProjectSessionInitCoroutine
import com.jetbrains.rdserver.startup.SaveAllDocumentsCoroutine
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.nio.file.Files

fun main(args: Array<String>) {
  // Set before anything else runs, so later lookups through ApplicationManager find an
  // application.
  ApplicationManager.setApplication(Application())
  // Any argument other than decline, or no argument at all, makes the join dialog accept:
  // `decline` gives false, and `x` gives true.
  JoinRequestDialog.userAnswer = args.firstOrNull() != "decline"
  val info = ClientInfo("guest", "127.0.0.1")
  val wire = ClientWire("wire-1", ClientHandshake(HandshakeDetails(true, null)), Property(ConnectedWireStatus))
  // With guestLimit 1 and no password, askForConfirmationIfNeeded lets the single session through
  // the limit check (1 is not above 1) and skips the password check, so the dialog answer decides.
  // get() blocks until the future completes.
  val result = ClientSessionsManager(guestLimit = 1).acceptWire(wire, info).get()
  println("Client ${info.name} at ${info.address}, ${wire.id}: $result")
  // Only an accepted client goes on to the startup coroutines; any other result ends main after
  // the print.
  if (result != WireAcceptResult.ACCEPTED) return

  // One lifetime is shared by the model start and the project session init; nothing here
  // terminates it, so the model sees it alive.
  val lifetime = LifetimeDefinition()
  // The guest's ClientId goes into the coroutine context, so ClientId.current inside the block
  // reads guest.
  runBlocking(ClientId(info.name).asContextElement()) {
    val model = object : StartableModel {
      // Reports Started while the lifetime it receives is alive, and Failed otherwise.
      override suspend fun start(lifetime: LifetimeDefinition) =
        if (lifetime.isAlive) ModelStartResult.Started else ModelStartResult.Failed
    }
    println("ModelStartCoroutine: model ${ModelStartCoroutine(model, lifetime).start()}")

    val solution = Solution()
    val listener = object : RemoteClientSessionListener {
      // Prints the project and the current client id, showing which id ProjectSessionInitCoroutine
      // calls the listener under.
      override fun projectSessionInitialized(lifetime: Lifetime, session: RemoteProjectSessionImpl) =
        println("ProjectSessionInitCoroutine: listener told of ${session.project} for client ${ClientId.current.value}")
    }
    ProjectSessionInitCoroutine(listener, lifetime, RemoteProjectSessionImpl(Project("demo")), solution).start()
    // Read after start returns, to show what the coroutine left in the solution.
    println("ProjectSessionInitCoroutine: solution loaded = ${solution.isLoaded.value}")

    // A temporary file that is deleted when the JVM exits.
    val file = Files.createTempFile("start", ".txt").also { it.toFile().deleteOnExit() }
    // The document's text names the current client, which is guest here.
    Document(file).setText("typed by ${ClientId.current.value}")
    SaveAllDocumentsCoroutine().start()
    // Prints the file's content on disk and the count of documents still unsaved, showing what
    // SaveAllDocumentsCoroutine did.
    println("SaveAllDocumentsCoroutine: file holds \"${file.toFile().readText()}\", " +
            "unsaved documents: ${FileDocumentManager.getInstance().getUnsavedDocuments().size}")
  }
}
