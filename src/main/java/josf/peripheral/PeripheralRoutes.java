package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import josf.test.TestPreferences;
import josf.util.Logger;
import josf.util.ObjectMapper;

/**
 * Routes of the peripheral feature: test cases and folders, settings, project knowledge, executions
 * with their live stream, markings, tickets and MCP connections.
 *
 * The project id comes from the `project-id` header, or else from the `projectId` parameter.
 */
public final class PeripheralRoutes {

  /**
   * This holds only static route handlers and is never instantiated.
   */
  private PeripheralRoutes() {}

  private static final Logger LOG = Logger.getLogger(PeripheralRoutes.class);

  /** Every test case of the project. */
  public static void listTestCases(RoutingContext rc) {
    try {
      send(rc, 200, new JsonArray(PeripheralStorage.listTestCases(projectId(rc))).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** The project's peripheral settings. */
  public static void readSettings(RoutingContext rc) {
    try {
      send(rc, 200, ObjectMapper.getMapper().writeValueAsString(PeripheralStorage.readSettings(projectId(rc))));
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** One project knowledge file by name: AGENTS.md, memory.md or glossary.md. */
  public static void readKnowledge(RoutingContext rc) {
    try {
      String file = rc.pathParam("file");
      // Only these three names reach ProjectKnowledgeTool.read. Any other value, including one
      // with path separators, gets a 404 before any file is read.
      if (!java.util.List.of("AGENTS.md", "memory.md", "glossary.md").contains(file)) {
        send(rc, 404, new JsonObject().put("error", "No project knowledge file: " + file).encode());
        return;
      }
      send(rc, 200, new JsonObject()
        .put("file", file)
        .put("content", josf.ai.gpt.tools.ProjectKnowledgeTool.read(projectId(rc), file))
        .encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Save AGENTS.md; the other knowledge files are written by the AI only. */
  public static void writeKnowledge(RoutingContext rc) {
    try {
      String file = rc.pathParam("file");
      // AGENTS.md is the only writable name. memory.md, glossary.md and unknown names all get a
      // 403 here, not a 404.
      if (!"AGENTS.md".equals(file)) {
        send(rc, 403, new JsonObject().put("error", file + " is written by the AI only.").encode());
        return;
      }
      var body = rc.body().asJsonObject();
      josf.ai.gpt.tools.ProjectKnowledgeTool.writeAgents(projectId(rc), body.getString("content", ""));
      send(rc, 200, new JsonObject()
        .put("file", file)
        .put("content", josf.ai.gpt.tools.ProjectKnowledgeTool.read(projectId(rc), file))
        .encode());
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from writeAgents or from a missing project id becomes a 400
      // here, not the 422 used by the other routes.
      send(rc, 400, new JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Save the project's peripheral settings. */
  public static void updateSettings(RoutingContext rc) {
    try {
      PeripheralSettings settings = ObjectMapper.getMapper()
        .readValue(rc.body().asString(), PeripheralSettings.class);
      PeripheralStorage.writeSettings(projectId(rc), settings);
      send(rc, 200, ObjectMapper.getMapper().writeValueAsString(settings));
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Start a run of a peripheral, 422 when the secrets are locked or the AI settings are missing. */
  public static void startExecution(RoutingContext rc) {
    try {
      String projectId = projectId(rc);
      io.vertx.core.json.JsonObject body = rc.body().asJsonObject();
      String peripheralId = body.getString("peripheralId");
      // A blank peripheralId is thrown as an IllegalArgumentException so that the catch below
      // answers 422.
      if (peripheralId == null || peripheralId.isBlank()) {
        throw new IllegalArgumentException("peripheralId is required.");
      }
      io.vertx.core.json.JsonObject rawPreferences = body.getJsonObject("testPreferences");
      // Preferences sent in the body take precedence. Only when they are absent are the project's
      // stored settings read from its location.
      TestPreferences preferences = rawPreferences != null
        ? ObjectMapper.getMapper().readValue(rawPreferences.encode(), TestPreferences.class)
        : nl.sellavik.receivePorts.JosfSettingsRoutes.getSettings(
            webApp.Starter.getWorkspace().getProject(projectId).getLocation());
      PeripheralExecution execution = PeripheralExecutionManager.start(
        projectId, peripheralId, preferences, nl.sellavik.receivePorts.AIRoutes.sessionToken(rc),
        body.getString("source", "editor"));
      send(rc, 201, new io.vertx.core.json.JsonObject()
        .put("runId", execution.getRunId())
        .put("outputPath", execution.getRunDir().toString())
        .encode());
    } catch (SecretsLockedException e) {
      // Each locked-secrets and missing-settings case carries a code, so the client can tell these
      // 422s apart from a plain validation 422.
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage())
        .put("code", "secrets-locked").encode());
    } catch (NoAiSettingsException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage())
        .put("code", "no-ai-settings").encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Live status of a run. */
  public static void executionStatus(RoutingContext rc) {
    PeripheralExecution execution = PeripheralExecutionManager.get(rc.pathParam("runId"));
    if (execution == null) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown run.").encode());
      return;
    }
    send(rc, 200, execution.status().encode());
  }

  /** The log of a run starting at an index, for polling with an incremental cursor. */
  public static void executionLog(RoutingContext rc) {
    PeripheralExecution execution = PeripheralExecutionManager.get(rc.pathParam("runId"));
    if (execution == null) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown run.").encode());
      return;
    }
    int from;
    // A negative or non-numeric from becomes 0, so from=-5 and from=abc both read from the start.
    try { from = Math.max(0, Integer.parseInt(rc.request().getParam("from", "0"))); } catch (NumberFormatException e) { from = 0; }
    send(rc, 200, execution.log(from).encode());
  }

  /** Pause a run. */
  public static void pauseExecution(RoutingContext rc) {
    // The returned status is read after the pause, so it reflects the change.
    interactive(rc, execution -> { execution.pause(); return execution.status(); });
  }

  /** Pass the user's text to a running execution. */
  public static void intervene(RoutingContext rc) {
    interactive(rc, execution -> {
      io.vertx.core.json.JsonObject body = rc.body().asJsonObject();
      // A request without a body passes null text to intervene.
      return execution.intervene(body == null ? null : body.getString("text"));
    });
  }

  /** Abort the running test case; a timeout reason is spelled out. */
  public static void abortTestCase(RoutingContext rc) {
    PeripheralExecution execution = PeripheralExecutionManager.get(rc.pathParam("runId"));
    if (execution == null) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown run.").encode());
      return;
    }
    // An empty body is treated as an empty object, so the reason is then null instead of a parse
    // failure.
    io.vertx.core.json.JsonObject body = rc.body() == null || rc.body().length() <= 0
      ? new io.vertx.core.json.JsonObject() : rc.body().asJsonObject();
    String reason = body.getString("reason");
    // Only "timeout" is rewritten. Any other reason passes through as sent, and an absent one
    // stays null.
    if ("timeout".equals(reason)) reason = "time-out of the playbook run";
    try {
      send(rc, 200, execution.abortTestCase(reason).encode());
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from abortTestCase is reported as a 409 conflict here, not a
      // 422.
      send(rc, 409, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    }
  }

  /** Continue a test case of an earlier run, optionally up to a step. */
  public static void continueExecution(RoutingContext rc) {
    try {
      String projectId = projectId(rc);
      io.vertx.core.json.JsonObject body = rc.body().asJsonObject();
      io.vertx.core.json.JsonObject rawPreferences = body.getJsonObject("testPreferences");
      TestPreferences preferences = rawPreferences != null
        ? ObjectMapper.getMapper().readValue(rawPreferences.encode(), TestPreferences.class)
        : nl.sellavik.receivePorts.JosfSettingsRoutes.getSettings(
            webApp.Starter.getWorkspace().getProject(projectId).getLocation());
      // testCase is -1 when the body does not give it.
      PeripheralExecution execution = PeripheralExecutionManager.continueTestCase(
        projectId, body.getString("peripheralId"), rc.pathParam("runId"),
        body.getInteger("testCase", -1), body.getString("upToStepId"), preferences,
        nl.sellavik.receivePorts.AIRoutes.sessionToken(rc));
      send(rc, 201, execution.status().encode());
    } catch (SecretsLockedException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage())
        .put("code", "secrets-locked").encode());
    } catch (NoAiSettingsException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage())
        .put("code", "no-ai-settings").encode());
    } catch (IllegalStateException e) {
      // IllegalStateException is the 409 for a run in the wrong state, while bad input stays a
      // 422.
      send(rc, 409, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Report a finished replay to the run. */
  public static void replayFinished(RoutingContext rc) {
    interactive(rc, execution -> execution.replayFinished(rc.body().asJsonObject()));
  }

  /** Decide how a run continues, with optional instructions. */
  public static void continuationDecision(RoutingContext rc) {
    interactive(rc, execution -> {
      io.vertx.core.json.JsonObject body = rc.body().asJsonObject();
      // A missing decision means "continue"; instructions may be null.
      return execution.decide(body.getString("decision", "continue"), body.getString("instructions"));
    });
  }

  /** Resume a paused run. */
  public static void resumeExecution(RoutingContext rc) {
    interactive(rc, execution -> { execution.resume(); return execution.status(); });
  }

  /** Live run stream over a WebSocket; live frames go out only while the client asks for them. */
  public static void stream(RoutingContext rc) {
    PeripheralExecution execution = PeripheralExecutionManager.get(rc.pathParam("runId"));
    if (execution == null) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown run.").encode());
      return;
    }
    rc.request().toWebSocket(ar -> {
      if (ar.failed()) {
        // A failed upgrade is only logged; no HTTP response is sent from this branch.
        LOG.warn("Peripheral stream could not be opened", ar.cause());
        return;
      }
      io.vertx.core.http.ServerWebSocket socket = ar.result();
      // Ordinary events are written whenever the socket is open, without the write-queue check
      // that live frames get, so they are never skipped.
      java.util.function.Consumer<io.vertx.core.json.JsonObject> listener =
        event -> { if (!socket.isClosed()) socket.writeTextMessage(event.encode()); };
      // Live frames only go out while the write queue is not full, so a slow connection never backs up.
      java.util.function.Consumer<io.vertx.core.json.JsonObject> live = frame -> {
        if (!socket.isClosed() && !socket.writeQueueFull()) socket.writeTextMessage(frame.encode());
      };
      socket.textMessageHandler(text -> {
        try {
          // The same live consumer is passed to followLive and unfollowLive, so a later
          // {"live":false}, or a message without "live", removes exactly what was added.
          if (new io.vertx.core.json.JsonObject(text).getBoolean("live", false)) execution.followLive(live);
          else execution.unfollowLive(live);
        } catch (Exception ignored) {
          // a malformed message does not break the stream
        }
      });
      // Both consumers are removed on close, so the run no longer writes to a closed socket.
      socket.closeHandler(closed -> { execution.unfollow(listener); execution.unfollowLive(live); });
      // This is registered last, after the close handler that removes it is in place.
      execution.follow(listener);
    });
  }

  /** Run control of a live run; not available in a playbook run. */
  private static void interactive(RoutingContext rc, ExecutionAction action) {
    PeripheralExecution execution = PeripheralExecutionManager.get(rc.pathParam("runId"));
    if (execution == null) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown run.").encode());
      return;
    }
    // Playbook runs reject every interactive control with a 409 before the action runs. Stop and
    // abort do not go through here, so they also work on playbook runs.
    if ("playbook".equals(execution.getSource())) {
      send(rc, 409, new io.vertx.core.json.JsonObject().put("error", "Not available in a playbook run.").encode());
      return;
    }
    try {
      send(rc, 200, action.apply(execution).encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** A peripheral action, illegal arguments are 422, a marking conflict 409, the rest 500. */
  private static void respond(RoutingContext rc, int okStatus, Action action) {
    try {
      Object result = action.run();
      // JsonArray and JsonObject results are encoded as they are. Anything else is wrapped, so a
      // String "ok" becomes {"result":"ok"} and a null result becomes {"result":null}.
      send(rc, okStatus, result instanceof io.vertx.core.json.JsonArray array ? array.encode()
        : result instanceof io.vertx.core.json.JsonObject object ? object.encode()
        : new io.vertx.core.json.JsonObject().put("result", result).encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Markings.Conflict e) {
      send(rc, 409, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  @FunctionalInterface
  private interface Action { Object run() throws Exception; }

  /** The input advice of a test case; a body is the unsaved case, otherwise the stored case is read. */
  public static void readInputAdvice(RoutingContext rc) {
    respond(rc, 200, () -> {
      String projectId = projectId(rc);
      java.nio.file.Path dir = PeripheralStorage.findTestCaseDir(
        projectId, rc.pathParam("peripheralId"));
      io.vertx.core.json.JsonObject body = rc.body().asJsonObject();
      // Without a body the stored test case is read. With a body, the unsaved case from the
      // request is used instead.
      PeripheralTestCase now = body == null
        ? PeripheralStorage.readTestCase(dir)
        : ObjectMapper.getMapper().convertValue(body.getMap(), PeripheralTestCase.class);
      return new io.vertx.core.json.JsonObject().put(
        "advice", InputAdvice.read(projectId, dir, now));
    });
  }

  /** Remove the input advice of a test case. */
  public static void deleteInputAdvice(RoutingContext rc) {
    respond(rc, 200, () -> {
      InputAdvice.delete(PeripheralStorage.findTestCaseDir(
        projectId(rc), rc.pathParam("peripheralId")));
      return new io.vertx.core.json.JsonObject().put("deleted", true);
    });
  }

  // --- Test cases, folders and runs. ---------------------------------------------------------

  /** Create a test case in a folder. */
  public static void createTestCase(RoutingContext rc) {
    respond(rc, 201, () -> {
      var body = rc.body().asJsonObject();
      // A missing folder is passed on as an empty string.
      return PeripheralTestCases.create(
        projectId(rc), body.getString("folder", ""), body.getString("title"));
    });
  }

  /** One test case. */
  public static void readTestCase(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.read(projectId(rc), rc.pathParam("peripheralId")));
  }

  /** Save a test case. */
  public static void saveTestCase(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.save(
      projectId(rc), rc.pathParam("peripheralId"), rc.body().asJsonObject()));
  }

  /** Remove a test case. */
  public static void deleteTestCase(RoutingContext rc) {
    respond(rc, 200, () -> {
      PeripheralTestCases.delete(projectId(rc), rc.pathParam("peripheralId"));
      return new io.vertx.core.json.JsonObject().put("deleted", rc.pathParam("peripheralId"));
    });
  }

  /** Move a test case to a folder. */
  public static void moveTestCase(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.move(
      projectId(rc), rc.pathParam("peripheralId"), rc.body().asJsonObject().getString("folder", "")));
  }

  /** Every folder of the project's test cases. */
  public static void listFolders(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.folders(projectId(rc)));
  }

  /** Create a folder. */
  public static void createFolder(RoutingContext rc) {
    respond(rc, 201, () -> new io.vertx.core.json.JsonObject().put(
      "folder", PeripheralTestCases.createFolder(
        projectId(rc), rc.body().asJsonObject().getString("folder"))));
  }

  /** Copy a test case under a new title. */
  public static void duplicateTestCase(RoutingContext rc) {
    respond(rc, 201, () -> PeripheralTestCases.duplicate(
      projectId(rc), rc.pathParam("peripheralId"),
      rc.body().asJsonObject().getString("title")));
  }

  /** Move or rename a folder. */
  public static void moveFolder(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      return new io.vertx.core.json.JsonObject().put("folder", PeripheralTestCases.moveFolder(
        projectId(rc), body.getString("folder"), body.getString("target", ""),
        body.getString("name")));
    });
  }

  /** Remove a folder. */
  public static void deleteFolder(RoutingContext rc) {
    respond(rc, 200, () -> {
      String folder = rc.request().getParam("folder");
      PeripheralTestCases.deleteFolder(projectId(rc), folder);
      return new io.vertx.core.json.JsonObject().put("deleted", folder);
    });
  }

  /** A test case's runs. */
  public static void listRuns(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.runs(projectId(rc), rc.pathParam("peripheralId")));
  }

  /** The report of a run. */
  public static void report(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.report(
      projectId(rc), rc.pathParam("peripheralId"), rc.pathParam("runId")));
  }

  /** The inputs of a run. */
  public static void inputs(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.inputs(
      projectId(rc), rc.pathParam("peripheralId"), rc.pathParam("runId")));
  }

  /** The prompts of a run. */
  public static void prompts(RoutingContext rc) {
    respond(rc, 200, () -> PeripheralTestCases.prompts(
      projectId(rc), rc.pathParam("peripheralId"), rc.pathParam("runId")));
  }

  /** A run's log from a line index. */
  public static void runLog(RoutingContext rc) {
    respond(rc, 200, () -> {
      int from;
      // A non-numeric from becomes 0, but unlike executionLog a negative value is passed on
      // unchanged.
      try { from = Integer.parseInt(rc.request().getParam("from", "0")); }
      catch (NumberFormatException e) { from = 0; }
      return PeripheralTestCases.runLog(
        projectId(rc), rc.pathParam("peripheralId"), rc.pathParam("runId"), from);
    });
  }

  /** Pin or unpin a run. */
  public static void pinRun(RoutingContext rc) {
    respond(rc, 200, () -> {
      // Pinned defaults to true, so an empty object pins the run.
      boolean pinned = rc.body().asJsonObject().getBoolean("pinned", true);
      PeripheralTestCases.pin(
        projectId(rc), rc.pathParam("peripheralId"), rc.pathParam("runId"), pinned);
      return new io.vertx.core.json.JsonObject().put("runId", rc.pathParam("runId")).put("pinned", pinned);
    });
  }

  /** Save the review of a test case of a run. */
  public static void reviewTestCase(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      return PeripheralTestCases.review(
        projectId(rc), rc.pathParam("peripheralId"), rc.pathParam("runId"),
        Integer.parseInt(rc.pathParam("index")),
        body == null || body.getBoolean("noActionNeeded", true));
    });
  }

  /** Add a guardrail from a review. */
  public static void addReviewGuardrail(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      return PeripheralTestCases.addReviewGuardrail(
        projectId(rc), rc.pathParam("peripheralId"), rc.pathParam("runId"),
        Integer.parseInt(rc.pathParam("index")), body == null ? null : body.getString("text"));
    });
  }

  /** The test plan proposals of a test case. */
  public static void listProposals(RoutingContext rc) {
    try {
      String projectId = projectId(rc);
      send(rc, 200, TestPlanProposals.read(PeripheralStorage.findTestCaseDir(
        projectId, rc.pathParam("peripheralId"))).encode());
    } catch (IllegalArgumentException e) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Accept or reject one test plan proposal, 200 or 422. */
  public static void decideProposal(RoutingContext rc) {
    try {
      String projectId = projectId(rc);
      var body = rc.body().asJsonObject();
      io.vertx.core.json.JsonObject proposal = TestPlanProposals.decide(
        PeripheralStorage.findTestCaseDir(projectId, rc.pathParam("peripheralId")),
        rc.pathParam("proposalId"), body == null ? null : body.getString("status"));
      send(rc, 200, proposal.encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** The project's MCP connections. */
  public static void listMcpConnections(RoutingContext rc) {
    respond(rc, 200, () -> McpConnections.read(projectId(rc)));
  }

  /** Save the project's MCP connections. */
  public static void saveMcpConnections(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonArray();
      return McpConnections.save(projectId(rc), body == null ? new io.vertx.core.json.JsonArray() : body);
    });
  }

  /** Test one MCP connection. */
  public static void testMcpConnection(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      return McpConnections.test(projectId(rc),
        body == null ? new io.vertx.core.json.JsonObject() : body.getJsonObject("connection", new io.vertx.core.json.JsonObject()));
    });
  }

  /** Ticket data for the given keys, each ticket with a link. */
  public static void fetchTickets(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      // Keys are stringified, stripped, emptied ones dropped and duplicates removed in first-seen
      // order. For example, [" A-1", "A-1", ""] becomes ["A-1"].
      var keys = body == null ? java.util.List.<String>of() : body
        .getJsonArray("keys", new io.vertx.core.json.JsonArray())
        .stream()
        .map(String::valueOf)
        .map(String::strip)
        .filter(key -> !key.isEmpty())
        .distinct()
        .toList();
      // An empty or missing key list, or a null body, is rejected as a 422 before any fetch.
      if (keys.isEmpty()) {
        throw new IllegalArgumentException("Fetching tickets needs at least one key.");
      }
      String projectId = projectId(rc);
      String connectionId = body.getString("connectionId");
      java.util.List<Tickets.Ticket> tickets = Tickets.fetch(projectId, connectionId, keys, null);
      // When a search is requested, the keys the direct fetch could not resolve are fetched
      // once more with a finder; a retried ticket replaces the failed one.
      var failed = tickets.stream().filter(t -> !t.ok()).map(Tickets.Ticket::key).toList();
      if (body.getBoolean("search", false) && !failed.isEmpty()) {
        java.util.Map<String, Tickets.Ticket> retried = new java.util.HashMap<>();
        Tickets.withFinder(projectId, nl.sellavik.receivePorts.AIRoutes.sessionToken(rc),
            finder -> Tickets.fetch(projectId, connectionId, failed, finder))
          .forEach(t -> retried.putIfAbsent(t.key(), t));
        // Only keys that came back from the retry replace their entry. A failed key the finder did
        // not return keeps its original failed ticket, and the original order is kept.
        tickets = tickets.stream().map(t -> retried.getOrDefault(t.key(), t)).toList();
      }
      // every ticket gets a link built from its connection, if the connection is known
      io.vertx.core.json.JsonObject connection;
      // A connection that cannot be read does not fail the request. The tickets are still
      // returned, and Tickets.link receives null.
      try {
        connection = McpConnections.get(projectId, connectionId);
      } catch (Exception e) {
        connection = null;
      }
      // The lambda below needs an effectively final copy of the connection.
      final io.vertx.core.json.JsonObject linked = connection;
      return new io.vertx.core.json.JsonArray(tickets.stream()
        .map(t -> t.toJson().put("url", Tickets.link(linked, t.key(), t.text())))
        .toList());
    });
  }

  /** The markings of a test case, optionally of one run. */
  public static void listMarkings(RoutingContext rc) {
    respond(rc, 200, () -> Markings.list(
      PeripheralStorage.findTestCaseDir(projectId(rc), rc.pathParam("peripheralId")),
      rc.request().getParam("runId")));
  }

  /** Put a marking on a test case of a run, with the e-mail of the signed in user. */
  public static void mark(RoutingContext rc) {
    respond(rc, 201, () -> {
      var body = rc.body().asJsonObject();
      // A request without a body is a 422 before any marking work.
      if (body == null) throw new IllegalArgumentException("A marking needs an explanation.");
      String token = nl.sellavik.receivePorts.AIRoutes.sessionToken(rc);
      return Markings.mark(
        PeripheralStorage.findTestCaseDir(projectId(rc), rc.pathParam("peripheralId")),
        rc.pathParam("runId"), Integer.parseInt(rc.pathParam("index")),
        body.getString("explanation"), body.getString("stepId"),
        token == null ? null : webApp.JwtService.getEmail(token));
    });
  }

  /** Edit a marking. */
  public static void editMarking(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      return Markings.edit(
        PeripheralStorage.findTestCaseDir(projectId(rc), rc.pathParam("peripheralId")),
        rc.pathParam("markingId"), body == null ? new io.vertx.core.json.JsonObject() : body);
    });
  }

  /** Withdraw a marking, returns its id. */
  public static void withdrawMarking(RoutingContext rc) {
    respond(rc, 200, () -> {
      Markings.withdraw(
        PeripheralStorage.findTestCaseDir(projectId(rc), rc.pathParam("peripheralId")),
        rc.pathParam("markingId"));
      return new io.vertx.core.json.JsonObject().put("withdrawn", rc.pathParam("markingId"));
    });
  }

  /** Write a marking's lesson to the project memory and link it to the marking. */
  public static void writeLesson(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      String projectId = projectId(rc);
      java.nio.file.Path dir = PeripheralStorage.findTestCaseDir(projectId, rc.pathParam("peripheralId"));
      Markings.get(dir, rc.pathParam("markingId")); // fails for an unknown marking
      String result = josf.ai.gpt.tools.ProjectKnowledgeTool.putLesson(projectId,
        body == null ? null : body.getString("text"), body == null ? null : body.getString("replaces"));
      // the marking is linked only once the project memory took the lesson
      return Markings.lessonWritten(dir, rc.pathParam("markingId")).copy().put("result", result);
    });
  }

  /** The project's Getting Started steps. */
  public static void readGettingStarted(RoutingContext rc) {
    respond(rc, 200, () -> GettingStarted.read(projectId(rc)));
  }

  /** Set the state of one Getting Started step. */
  public static void setGettingStarted(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      return GettingStarted.setState(projectId(rc), rc.pathParam("id"),
        body == null ? null : body.getString("state"));
    });
  }

  /** The project glossary. */
  public static void readGlossary(RoutingContext rc) {
    respond(rc, 200, () -> josf.ai.gpt.tools.ProjectKnowledgeTool.readGlossary(projectId(rc)));
  }

  /** Put the glossary description, returns the glossary. */
  public static void putGlossaryDescription(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      josf.ai.gpt.tools.ProjectKnowledgeTool.putGlossaryDescription(projectId(rc),
        body == null ? null : body.getString("description"));
      return josf.ai.gpt.tools.ProjectKnowledgeTool.readGlossary(projectId(rc));
    });
  }

  /** Remove a glossary term, returns the glossary. */
  public static void removeGlossaryTerm(RoutingContext rc) {
    respond(rc, 200, () -> {
      josf.ai.gpt.tools.ProjectKnowledgeTool.removeGlossaryTerm(projectId(rc), rc.request().getParam("term"));
      return josf.ai.gpt.tools.ProjectKnowledgeTool.readGlossary(projectId(rc));
    });
  }

  /** Put a glossary term by hand with its definition and the terms to avoid. */
  public static void putGlossaryTerm(RoutingContext rc) {
    try {
      var body = rc.body().asJsonObject();
      if (body == null) {
        throw new IllegalArgumentException("A glossary term needs a term and a definition.");
      }
      java.util.List<String> avoid = new java.util.ArrayList<>();
      // Each entry goes through String.valueOf, so a JSON null in the list becomes the text
      // "null".
      body.getJsonArray("avoid", new io.vertx.core.json.JsonArray())
        .forEach(a -> avoid.add(String.valueOf(a)));
      String result = josf.ai.gpt.tools.ProjectKnowledgeTool.putGlossaryTerm(
        projectId(rc), body.getString("term"), body.getString("definition"), avoid);
      send(rc, 200, new io.vertx.core.json.JsonObject().put("result", result).encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Correct a memory entry; an empty replacement removes it. */
  public static void correctMemory(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      // A missing body, or a missing or blank find, is a 422 before memory is touched.
      if (body == null || body.getString("find", "").isBlank()) {
        throw new IllegalArgumentException("A memory correction needs the entry to correct.");
      }
      josf.ai.gpt.tools.ProjectKnowledgeTool.correctMemory(
        projectId(rc), body.getString("find"), body.getString("replacement", ""));
      // The result is derived from the request: a blank or missing replacement reports "removed",
      // anything else "replaced".
      return new io.vertx.core.json.JsonObject().put(
        "result", body.getString("replacement", "").isBlank() ? "removed" : "replaced");
    });
  }

  /** The inputs of one grill me conversation. */
  public static void grillMeInputs(RoutingContext rc) {
    respond(rc, 200, () -> GrillMeInputs.read(
      PeripheralStorage.findTestCaseDir(projectId(rc), rc.pathParam("peripheralId")),
      rc.pathParam("conversationId")));
  }

  /** The step template proposals of a test case. */
  public static void listStepTemplateProposals(RoutingContext rc) {
    respond(rc, 200, () -> StepTemplateProposals.read(
      PeripheralStorage.findTestCaseDir(projectId(rc), rc.pathParam("peripheralId"))));
  }

  /** Accept or reject one step template proposal. */
  public static void decideStepTemplateProposal(RoutingContext rc) {
    respond(rc, 200, () -> {
      var body = rc.body().asJsonObject();
      String projectId = projectId(rc);
      return StepTemplateProposals.decide(projectId,
        PeripheralStorage.findTestCaseDir(projectId, rc.pathParam("peripheralId")),
        rc.pathParam("id"), body == null ? null : body.getString("status"));
    });
  }

  /** Stop a run. */
  public static void stopExecution(RoutingContext rc) {
    PeripheralExecution execution = PeripheralExecutionManager.get(rc.pathParam("runId"));
    if (execution == null) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown run.").encode());
      return;
    }
    // Stop does not go through the playbook check, so a playbook run can also be stopped.
    execution.stop();
    send(rc, 200, new io.vertx.core.json.JsonObject().put("runId", execution.getRunId()).encode());
  }

  /** A generated test case by index, from the live run first, then from storage. */
  public static void generatedTestCase(RoutingContext rc) {
    try {
      int index = Integer.parseInt(rc.pathParam("index"));
      String runId = rc.pathParam("runId");
      Integer continuation = continuation(rc);
      PeripheralExecution execution = PeripheralExecutionManager.get(runId);
      // The live run is used only if it still exists and either no continuation was asked or its
      // live version equals the requested one. For example, continuation=2 while the live version
      // is 3 reads storage instead. A null from the live run also falls back to storage.
      io.vertx.core.json.JsonObject testCase = execution != null
          && (continuation == null || execution.liveVersion(index) == continuation)
        ? execution.generatedTestCase(index)
        : null;
      if (testCase == null) {
        testCase = PeripheralStorage.readGenerated(
          projectId(rc), rc.pathParam("peripheralId"), runId, index, continuation);
      }
      if (testCase == null) {
        send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown test case.").encode());
        return;
      }
      send(rc, 200, testCase.encode());
    } catch (NumberFormatException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", "Invalid test case number.").encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** Promote a generated test case, optionally into a folder. */
  public static void promote(RoutingContext rc) {
    try {
      int index = Integer.parseInt(rc.pathParam("index"));
      io.vertx.core.json.JsonObject body = rc.body() == null || rc.body().length() <= 0
        ? new io.vertx.core.json.JsonObject() : rc.body().asJsonObject();
      send(rc, 201, PeripheralStorage.promote(projectId(rc), rc.pathParam("peripheralId"),
        rc.pathParam("runId"), index, body.getString("folder")).encode());
    } catch (NumberFormatException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", "Invalid test case number.").encode());
    } catch (IllegalArgumentException e) {
      send(rc, 422, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    } catch (Exception e) {
      fail(rc, e);
    }
  }

  /** The recording of a test case of a run. */
  public static void recording(RoutingContext rc) {
    respond(rc, 200, () -> RecordingStore.read(
      projectId(rc), rc.pathParam("runId"), Integer.parseInt(rc.pathParam("index")),
      continuationOrOriginal(rc)));
  }

  /** One recording frame; an unknown frame is a 404. */
  public static void recordingFrame(RoutingContext rc) {
    try {
      java.nio.file.Path frame = RecordingStore.frame(
        projectId(rc), rc.pathParam("runId"), Integer.parseInt(rc.pathParam("index")),
        continuationOrOriginal(rc), rc.pathParam("file"));
      rc.response()
        .putHeader("content-type", frame.toString().endsWith(".png") ? "image/png" : "image/jpeg")
        .putHeader("cache-control", "private, max-age=86400")
        .sendFile(frame.toString());
    } catch (NumberFormatException e) {
      // A non-numeric index is reported as an unknown test case, a 404.
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", "Unknown test case.").encode());
    } catch (IllegalArgumentException e) {
      send(rc, 404, new io.vertx.core.json.JsonObject().put("error", e.getMessage()).encode());
    }
  }

  /** The optional continuation param, null when it is absent. */
  private static Integer continuation(RoutingContext rc) {
    String value = rc.request().getParam("continuation");
    if (value == null || value.isBlank()) return null;
    try {
      // A negative continuation is clamped, so -3 becomes 0. A non-numeric one becomes an
      // IllegalArgumentException, which callers report as a 422.
      return Math.max(0, Integer.parseInt(value));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid continuation: " + value);
    }
  }

  private static int continuationOrOriginal(RoutingContext rc) {
    Integer continuation = continuation(rc);
    // An absent continuation means the original run, 0.
    return continuation == null ? 0 : continuation;
  }

  private static String projectId(RoutingContext rc) {
    // The header wins. A blank or missing header falls back to the projectId query parameter.
    String projectId = rc.request().getHeader("project-id");
    if (projectId == null || projectId.isBlank()) {
      projectId = rc.request().getParam("projectId");
    }
    if (projectId == null || projectId.isBlank()) {
      // The message names the header even when the parameter was also tried. Routes using respond
      // report this as a 422, while routes that only catch Exception report it as a 500.
      throw new IllegalArgumentException("The project-id header is missing.");
    }
    return projectId;
  }

  private static void send(RoutingContext rc, int status, String body) {
    // Every JSON response goes through here with the status and a UTF-8 JSON content type.
    rc.response().setStatusCode(status)
      .putHeader("content-type", "application/json; charset=utf-8")
      .end(body);
  }

  private static void fail(RoutingContext rc, Exception e) {
    LOG.error("Peripheral request failed", e);
    send(rc, 500, new io.vertx.core.json.JsonObject()
      .put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()).encode());
  }

  @FunctionalInterface
  private interface ExecutionAction {
    io.vertx.core.json.JsonObject apply(PeripheralExecution execution);
  }
}
