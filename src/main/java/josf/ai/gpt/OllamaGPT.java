package josf.ai.gpt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.ai.gpt.models.UsageUpdate;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.ToolImage;
import josf.storage.workspace.OllamaGPTSettings;
import josf.util.ObjectMapper;

public class OllamaGPT extends GPT {
	// Per-model /api/show documents, keyed by endpoint and model name, shared across instances.
	private static final Map<String, JsonNode> MODEL_INFO = new ConcurrentHashMap<>();

	// Timeout for the /api/show metadata request.
	private static final Duration SHOW_TIMEOUT = Duration.ofSeconds(5);

	// Upper bound on the context window requested from Ollama via num_ctx, independent of the
	// model's trained one.
	static final long MAX_NUM_CTX  = 65536;


	private HttpClient client;
	private String endpoint;
	private String modelName;

	/** Compressed form of each live assistant turn's own intermediate tool exchanges, keyed by
	 *  identity of that turn's anchor message. On a later send the loop re-expands these alongside
	 *  their anchor, so the model sees the tool exchanges that led to the answer, not only the
	 *  visible chat history. */
	private final Map<ChatMessage, List<JsonNode>> persistedTurnExchanges = new IdentityHashMap<>();

	public OllamaGPT(OllamaGPTSettings settings) {
		this.endpoint = settings.getConnectionString();
		this.modelName = settings.getModelName();
		this.client = HttpClient.newBuilder().build();
		// Warm the metadata in the background so it is cached before the first user request
		CompletableFuture.runAsync(() -> getContextWindow(endpoint, modelName));

	}
	@Override
	public void ask(ChatMessage message,
			Consumer<String> onChunk,
			Consumer<Throwable> onError,
			Runnable onDone) {
		var um = new ChatMessage();
		um.setOwner("user");
		um.setText(message.getText());
		chatHistory.add(um);
		resetTurnUsage();
		// Clears a cancel left over from an earlier ask, so it does not stop this one.
		cancelled.set(false);
		// Both lists start empty for the first round.
		sendWithToolLoop(new ArrayList<>(), new ArrayList<>(), onChunk, onError, onDone);
	}

	/**
	 * Makes one round-trip to the Ollama API.
	 * When the model requests tool calls, executes them locally and loops back
	 * with the results included in the conversation.
	 *
	 * @param toolExchanges full (uncompressed) tool-loop messages from previous rounds of this ask()
	 * @param compressedExchanges the same rounds in compressed form, eligible for persistence on the final turn anchor
	 */
	private void sendWithToolLoop(
			List<JsonNode> toolExchanges,
			List<JsonNode> compressedExchanges,
			Consumer<String> onChunk,
			Consumer<Throwable> onError,
			Runnable onDone) {

		long contextWindow = getContextWindow(endpoint, modelName);
		ObjectNode root = ObjectMapper.getMapper().createObjectNode();
		root.put("model", modelName);
		root.put("stream", true);
		root.putObject("options")
			.put("temperature", 0.0)
			.put("num_ctx", contextWindow);

		ArrayNode messages = root.putArray("messages");
		for (var m : chatHistory) {
			// Any owner other than assistant or system is sent as user.
			String role = switch (m.getOwner()) {
				case "assistant" -> "assistant";
				case "system"    -> "system";
				default          -> "user";
			};
			// Re-expand this turn's compressed tool exchanges (if any) just before its anchor, so the model
			// keeps the reasoning context that produced it rather than only the bare final answer.
			if ("assistant".equals(role)) {
				// Lookup is by object identity, so only the exact ChatMessage instance stored at
				// persist time finds its exchanges. An equal copy in the history finds none.
				persistedTurnExchanges.getOrDefault(m, List.of()).forEach(messages::add);
			}
			ObjectNode mn = ObjectMapper.getMapper().createObjectNode();
			mn.put("role", role);
			mn.put("content", m.getText() != null ? m.getText() : "");
			// Feed back a previous assistant turn's reasoning.
			if ("assistant".equals(role) && m.getThinking() != null && !m.getThinking().isEmpty()) {
				mn.put("thinking", m.getThinking());
			}
			messages.add(mn);
		}
		
		// Constraint prompts are added as separate system messages after the history and before
		// this ask's tool exchanges, and are re-sent every round.
		if(context!=null) {
			var cons = context.getLoadedConstraintPrompts();
			if(cons!=null) {
				cons.forEach(pr->{
					ObjectNode cmn = ObjectMapper.getMapper().createObjectNode();
					cmn.put("role", "system");
					cmn.put("content", pr);
					messages.add(cmn);
				});
			}
		}

		// Append tool-call exchanges from earlier rounds (empty on first call)
		toolExchanges.forEach(messages::add);

		if (!gptTools.isEmpty()) {
			ArrayNode tools = root.putArray("tools");
			gptTools.forEach(gptTool -> {
				ObjectNode toolNode = tools.addObject();
				toolNode.put("type", "function");
				ObjectNode function = toolNode.putObject("function");
				function.put("name", gptTool.getName());
				function.put("description", gptTool.getDescription());
				function.set("parameters", withUnderscores(schema(gptTool)));
			});
		}

		// This round's usage, filled in when Ollama signals done.
		UsageUpdate usageUpdate = new UsageUpdate();
		usageUpdate.setContextWindow(contextWindow);

		var req = HttpRequest.newBuilder()
			.uri(URI.create(endpoint + "/api/chat"))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(root.toString()))
			.build();

		// A fresh client per request lets cancelAction's shutdownNow abort only this chat request,
		// leaving the shared client used for /api/show working.
		HttpClient requestClient = HttpClient.newBuilder().build();
		cancelAction.set(requestClient::shutdownNow);
		// Declared outside the callback so the exceptionally handler can still persist whatever
		// text had streamed before the failure.
		StringBuilder content = new StringBuilder();
		requestClient.sendAsync(req, HttpResponse.BodyHandlers.ofLines())
			.thenAccept(resp -> {
				StringBuilder thinking = new StringBuilder();
				List<JsonNode> collectedToolCalls = new ArrayList<>();
				Exception streamError = null;

				// try-with-resources closes the line stream and the response body, including after
				// a break.
				try (var lines = resp.body()) {
					for (var it = lines.iterator(); it.hasNext(); ) {
						String line = it.next();
						// Blank separator lines are not JSON and would otherwise end the stream as
						// an error.
						if(line.isBlank()) continue; //just skip
						
						try {
							JsonNode json = ObjectMapper.getMapper().readTree(line);
	
							// A mid-stream error must propagate to onError rather than end in a
							// blank reply with no feedback.
							JsonNode streamErr = json.get("error");
							if (streamErr != null && !streamErr.isNull()) {
								streamError = new Exception(streamErr.asText());
								break;
							}

							JsonNode msg = json.get("message");
							if (msg != null && !msg.isNull()) {
								
								JsonNode th = msg.get("thinking");
								if (th != null && !th.asText().isEmpty()) {
									String chunk = th.asText();
									thinking.append(chunk);
									onChunk.accept(new ResponseChunk(ResponseChunkType.REASONING, chunk).toString());
								}
								
								JsonNode c = msg.get("content");
								if (c != null && !c.asText().isEmpty()) {
									String chunk = c.asText();
									content.append(chunk);
									onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, chunk).toString());
								}
	
								JsonNode toolCalls = msg.get("tool_calls");
								if (toolCalls != null && toolCalls.isArray()) {
									// Tool calls are collected across chunks and run only after
									// the stream has ended.
									toolCalls.forEach(tc -> collectedToolCalls.add(tc));
								}
								
								
							}
	
							// Usage counts arrive only on the final "done" object of the stream.
							if (json.path("done").asBoolean(false)) {
								JsonNode promptEval = json.get("prompt_eval_count");
								JsonNode evalCount = json.get("eval_count");
	
								if (promptEval != null) {
									long inputTokens = promptEval.asLong(0);
									usageUpdate.setInputTokens(inputTokens);
									// Integer percent of the window. For example, 16384 input
									// tokens of 65536 gives 25, and 100 tokens gives 0. The guard
									// avoids dividing by zero.
									usageUpdate.setPct(contextWindow > 0
										? (inputTokens * 100) / contextWindow
										: 0);
								}
	
								if (evalCount != null) {
									usageUpdate.setOutputTokens(evalCount.asLong(0));
								}
	
								onChunk.accept(
									new ResponseChunk(ResponseChunkType.USAGE, withTurnTotals(usageUpdate)).toString());
	
							}
						}catch(Exception e) {
							streamError = e;
							break;
						}
					}
				}
				
				// Report this round's usage before any early return below, including the stream-error
				// path; a round that ended in tool calls is flagged as such.
				reportRoundUsage(usageUpdate, streamError == null && !collectedToolCalls.isEmpty());
				
				if(streamError!=null) {
					persistInterruptedTurn(content.toString(), compressedExchanges,
							"error: " + describe(streamError));
					onError.accept(streamError);
					return;
				}
				
				Runnable finishTurn = () -> {
					// The done chunk already sent usage once. This sends it again after
					// reportRoundUsage has run for this round.
					onChunk.accept(
						new ResponseChunk(ResponseChunkType.USAGE, withTurnTotals(usageUpdate)).toString());
					onDone.run();
				};

				if (collectedToolCalls.isEmpty()) {
					// Final response: record it in history for the next turn
					var am = new ChatMessage();
					am.setOwner("assistant");
					am.setText(content.toString());
					am.setThinking(thinking.toString());
					chatHistory.add(am);
					if (!compressedExchanges.isEmpty()) {
						// Stored as a copy, so the persisted exchanges are not shared with the
						// loop's lists.
						persistedTurnExchanges.put(am, new ArrayList<>(compressedExchanges));
					}
					finishTurn.run();
				} else {
					// Build assistant message that triggered the tool calls
					ObjectNode assistantMsg = ObjectMapper.getMapper().createObjectNode();
					assistantMsg.put("role", "assistant");
					assistantMsg.put("thinking", thinking.toString());
					assistantMsg.put("content", content.toString());
					ArrayNode toolCallsArray = assistantMsg.putArray("tool_calls");
					collectedToolCalls.forEach(toolCallsArray::add);

					List<JsonNode> newExchanges = new ArrayList<>(toolExchanges);
					newExchanges.add(assistantMsg);

					List<JsonNode> newCompressedExchanges = new ArrayList<>(compressedExchanges);
					newCompressedExchanges.add(assistantMsg);

					// Only one call that waits for the user - a proposal or ask_questions - is
					// executed per response.
					boolean[] waitingForUser = { false };
					List<ObjectNode> images = new ArrayList<>(); // a round's images, sent as messages at its end
					for (JsonNode tc : collectedToolCalls) {
						String toolName = tc.path("function").path("name").asText();

						if (cancelled.get()) {
							// Interruption mid-batch: don't execute further tools. Record a synthetic
							// "cancelled" result per remaining call so every tool_call has a
							// matching tool result, without silently running them.
							ObjectNode skipped = ObjectMapper.getMapper().createObjectNode();
							skipped.put("role", "tool");
							skipped.put("tool_name", toolName);
							skipped.put("content", CANCELLED_TOOL_RESULT);
							// The same node goes to both lists, since a cancelled result has
							// nothing to compress.
							newExchanges.add(skipped);
							newCompressedExchanges.add(skipped);
							continue;
						}

						JsonNode args = arguments(toolName, tc.path("function").path("arguments"));
						// inputObj is a separate copy parsed from the argument text. Removing
						// "subject" only changes the announced input, and the tool still receives
						// args with "subject" in it.
						JsonObject inputObj = new JsonObject(args.toString());
						String subject = inputObj.getString("subject", toolName);
						inputObj.remove("subject");

						String result;
						// A refused call still gets a tool result, so every tool_call is answered.
						// No TOOL_CALL or TOOL_RESULT chunk is emitted for it.
						if (waitsForUser(toolName) && waitingForUser[0]) {
							// A second call that waits for the user is refused.
							result = new JsonObject().put("error", "Only one call that waits for the user "
									+ "(ask_questions or a proposal) is executed per response: the user answers first. "
									+ "This call was ignored.").encode();
						} else {
							// Announce the call; frontend tools wait for the browser to return the result.
							boolean frontend = isFrontendTool(toolName);
							JsonObject event = new JsonObject()
								.put("name", toolName).put("subject", subject).put("input", inputObj);
							if (frontend) event.put("frontend", true);
							onChunk.accept(
								new ResponseChunk(ResponseChunkType.TOOL_CALL, event.encode()).toString());

							result = frontend
									? awaitFrontendToolResult()
									: executeOllamaToolCall(toolName, args);

							// An image result leaves as a later user message instead; the text
							// part is what the chat and this conversation record.
							var resultSplit = ToolImage.split(result);
							resultSplit.image().ifPresent(img -> images.add(imageMessage(toolName, img)));
							result = resultSplit.text();

							// Settings-policy masking: what the chat and model receive (and persist)
							// may hide content per the chosen mode.
							result = maskToolResult(result);

							onChunk.accept(
								new ResponseChunk(ResponseChunkType.TOOL_RESULT, result).toString());

							// A refused first waiting call does not set the flag, so a later one
							// in the same batch may still run.
							if (waitsForUser(toolName) && !isRefusal(result)) {
								waitingForUser[0] = true;
							}
						}

						// Full version goes to the model; compressed version is persisted for history.
						ObjectNode toolResult = ObjectMapper.getMapper().createObjectNode();
						toolResult.put("role", "tool");
						toolResult.put("tool_name", toolName);
						toolResult.put("content", result);
						newExchanges.add(toolResult);

						ObjectNode compressedToolResult = ObjectMapper.getMapper().createObjectNode();
						compressedToolResult.put("role", "tool");
						compressedToolResult.put("tool_name", toolName);
						compressedToolResult.put("content", compressToolResult(toolName, result));
						newCompressedExchanges.add(compressedToolResult);
					}

					// The round's images follow all of its tool results.
					newExchanges.addAll(images);

					if (waitingForUser[0]) {
						// This tool call IS the answer to the user: hand the turn back with it intact.
						// There is no result to send back yet - the user will provide it in their next
						// ask() - so the loop does not call itself again.
						var anchor = addAssistantTurn(content.toString(),
								"[Handed the turn to the user with the tool call above. Their answer follows in the next user message.]");
						persistedTurnExchanges.put(anchor, new ArrayList<>(newCompressedExchanges));
						finishTurn.run();
					} else if (cancelled.get()) {
						// The cancel landed while a tool was running, so the abort surfaced here as a
						// completed round rather than an onError. The loop already wrote synthetic
						// "cancelled" results; stop instead of starting another round.
						// persistInterruptedTurn anchors the message and keeps the exchanges so the
						// next reply can resume, then the turn is finished.
						persistInterruptedTurn("", newCompressedExchanges, "cancelled by the user");
						finishTurn.run();
					} else {
						// Round usage is committed only on the path that starts another round.
						commitRoundUsage(usageUpdate);

						// Compress older results of calls superseded by a newer one and keep only the
						// latest image, for this request only.
						List<JsonNode> next = withoutSupersededResults(
								withLatestImageOnly(newExchanges, m -> m.has("images")),
								this::supersededByNewerCall, this::compressToolResult);
						sendWithToolLoop(next, newCompressedExchanges, onChunk, onError, onDone);
					}
				}
			})
			.exceptionally(err -> {
				// Failures from sendAsync, and exceptions thrown inside the callback, arrive
				// wrapped in CompletionException. The real cause is passed on.
				Throwable cause = (err instanceof CompletionException ce && ce.getCause() != null)
						? ce.getCause() : err;
				persistInterruptedTurn(content.toString(), compressedExchanges,
					cancelled.get() ? "cancelled by the user"
						: "error: " + describe(cause));
				onError.accept(cause);
				return null;
			});
	}

	/** Mid-ask failure (including a cancel, surfaced as a broken connection) → interim anchor, so the
	 *  next reply can resume, with what happened recorded so a resumption knows what it is coming from. */
	private void persistInterruptedTurn(String partialText, List<JsonNode> compressedExchanges, String reason) {
		// Each round adds exactly one assistant message to the compressed list, so counting them
		// gives the number of tool rounds.
		long toolRounds = compressedExchanges.stream()
				.filter(m -> "assistant".equals(m.path("role").asText())).count();
		var anchor = addInterruptedTurn(partialText, (int) toolRounds, reason);
		if (!compressedExchanges.isEmpty()) {
			persistedTurnExchanges.put(anchor, new ArrayList<>(compressedExchanges));
		}
	}

	private static String describe(Throwable error) {
		return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
	}


	/**
	 * Execute one tool call by delegating to GPTTool.execute().
	 *
	 * @param toolName  the GPTTool name
	 * @param arguments JSON object of inputs to pass into the tool
	 * @return JSON-encoded result string (success or error)
	 */
	private String executeOllamaToolCall(String toolName, JsonNode arguments) {
		try {
			JsonObject input = new JsonObject(ObjectMapper.getMapper().writeValueAsString(arguments));
			// The first tool with a matching name wins. An unknown name gets an error result
			// instead of an exception.
			return gptTools.stream()
				.filter(t -> t.getName().equals(toolName))
				.findFirst()
				.map(t -> t.execute(input, getProjectId()).encode())
				.orElse("{\"error\":\"Unknown tool: " + toolName + "\"}");
		} catch (Exception e) {
			// A tool exception becomes a result string, so the loop keeps going and the model sees
			// the failure.
			return toolFailure(toolName, e);
		}
	}

	/** Compresses every tool result that is not the latest one for its tool name, where
	 *  {@code superseded} says a newer call makes it redundant. Returns the input list unchanged
	 *  when nothing was compressed. */
	static List<JsonNode> withoutSupersededResults(List<JsonNode> exchanges, Predicate<String> superseded,
			BiFunction<String, String, String> compress) {
		Map<String, Integer> latest = new HashMap<>();
		for (int i = 0; i < exchanges.size(); i++) {
			if ("tool".equals(exchanges.get(i).path("role").asText())) {
				// A later index overwrites an earlier one, leaving the last position of each tool
				// name.
				latest.put(exchanges.get(i).path("tool_name").asText(), i);
			}
		}
		List<JsonNode> pruned = new ArrayList<>(exchanges.size());
		boolean changed = false;
		for (int i = 0; i < exchanges.size(); i++) {
			JsonNode message = exchanges.get(i);
			String name = message.path("tool_name").asText();
			if ("tool".equals(message.path("role").asText()) && latest.get(name) != i
					&& superseded.test(name)) {
				String content = message.path("content").asText();
				String compressed = compress.apply(name, content);
				if (!compressed.equals(content)) {
					// A deep copy is needed because the same nodes are carried forward into later
					// rounds' lists, and editing them in place would change those rounds too.
					message = ((ObjectNode) message.deepCopy()).put("content", compressed);
					changed = true;
				}
			}
			pruned.add(message);
		}
		// Returning the same list instance signals that nothing changed.
		return changed ? pruned : exchanges;
	}

	/** The tool's input schema as a JsonNode, or a bare object schema if it cannot be read. */
	private static JsonNode schema(GPTTool tool) {
		try {
			return ObjectMapper.getMapper().readTree(tool.getEnrichedInputSchema().encode());
		} catch (Exception e) {
			// Falls back to an empty object schema, so the tool is still offered.
			return ObjectMapper.getMapper().createObjectNode().put("type", "object");
		}
	}

	/** {@code toolName}'s arguments re-keyed back to each property's real name (see
	 *  {@link #withHyphens}); unchanged when no tool has that name. */
	private JsonNode arguments(String toolName, JsonNode arguments) {
		return gptTools.stream()
			.filter(t -> t.getName().equals(toolName))
			.findFirst()
			.map(tool -> withHyphens(arguments, underscored(schema(tool))))
			.orElse(arguments);
	}

	/** Maps each underscored alias to the dash-bearing property name it stands for, skipping aliases
	 *  that would collide with an existing property name. */
	static Map<String, String> underscored(JsonNode schema) {
		// Names are gathered from every depth into one set. A nested "a_b" anywhere therefore
		// prevents aliasing "a-b" everywhere.
		Set<String> names = new HashSet<>();
		collectPropertyNames(schema, names);
		Map<String, String> underscored = new HashMap<>();
		for (String name : names) {
			String alias = name.replace('-', '_');
			// For example, "max-depth" gets the alias "max_depth", unless a property named
			// "max_depth" already exists. In that case the dashed name is sent unchanged.
			if (!alias.equals(name) && !names.contains(alias)) {
				underscored.put(alias, name);
			}
		}
		return underscored;
	}

	private static void collectPropertyNames(JsonNode node, Set<String> names) {
		JsonNode properties = node.path("properties");
		if (properties.isObject()) {
			properties.fieldNames().forEachRemaining(names::add);
		}
		node.forEach(child -> collectPropertyNames(child, names));
	}

	/** Deep copy of {@code schema} where every dash-bearing property name, at any depth, is replaced
	 *  by its underscored alias, both in {@code properties} and in {@code required}. */
	static JsonNode withUnderscores(JsonNode schema) {
		Map<String, String> aliases = new HashMap<>();
		// Inverted so that real name maps to alias for renaming.
		underscored(schema).forEach((alias, name) -> aliases.put(name, alias));
		return renamed(schema, aliases);
	}

	private static JsonNode renamed(JsonNode node, Map<String, String> names) {
		if (node.isArray()) {
			ArrayNode copy = ObjectMapper.getMapper().createArrayNode();
			node.forEach(child -> copy.add(renamed(child, names)));
			return copy;
		}
		if (!node.isObject()) {
			// Scalars are returned as they are, not copied.
			return node;
		}
		ObjectNode copy = ObjectMapper.getMapper().createObjectNode();
		node.fields().forEachRemaining(field -> {
			JsonNode value = renamed(field.getValue(), names);
			// Only keys directly under "properties" and the entries of "required" are renamed. For
			// example, required ["max-depth"] becomes ["max_depth"].
			if ("properties".equals(field.getKey()) && value.isObject()) {
				ObjectNode properties = ObjectMapper.getMapper().createObjectNode();
				value.fields().forEachRemaining(property -> properties.set(
						names.getOrDefault(property.getKey(), property.getKey()), property.getValue()));
				value = properties;
			} else if ("required".equals(field.getKey()) && value.isArray()) {
				ArrayNode required = ObjectMapper.getMapper().createArrayNode();
				value.forEach(name -> required.add(names.getOrDefault(name.asText(), name.asText())));
				value = required;
			}
			copy.set(field.getKey(), value);
		});
		return copy;
	}

	/** Deep copy of {@code arguments} with every key that was {@link #withUnderscores}-renamed put back
	 *  to its real property name in {@code underscored}, so a dash-bearing property nested anywhere -
	 *  including inside an array's items - reaches its handler with the dash intact. */
	static JsonNode withHyphens(JsonNode arguments, Map<String, String> underscored) {
		if (arguments.isArray()) {
			ArrayNode copy = ObjectMapper.getMapper().createArrayNode();
			arguments.forEach(child -> copy.add(withHyphens(child, underscored)));
			return copy;
		}
		if (!arguments.isObject()) {
			return arguments;
		}
		ObjectNode copy = ObjectMapper.getMapper().createObjectNode();
		// Every object key at any depth that matches an alias is renamed, including keys inside
		// free-form argument values.
		arguments.fields().forEachRemaining(field -> copy.set(
				underscored.getOrDefault(field.getKey(), field.getKey()),
				withHyphens(field.getValue(), underscored)));
		return copy;
	}

	/** A user message carrying a tool's image, with a note naming the tool. */
	static ObjectNode imageMessage(String toolName, ToolImage image) {
		ObjectNode message = ObjectMapper.getMapper().createObjectNode();
		message.put("role", "user");
		message.put("content", imageNote(toolName));
		message.putArray("images").add(image.base64());
		return message;
	}

	@Override
	public boolean takesImages() {
		// The first call for a model may block on /api/show for up to SHOW_TIMEOUT.
		return readsImages(show(modelName));
	}

	/** Whether the /api/show document says the model sees. Only an explicit list qualifies: a model
	 *  that omits "capabilities" altogether is treated as not reading images. */
	static boolean readsImages(JsonNode info) {
		// A missing "capabilities" yields an empty iteration, hence false.
		if (info != null)
			for (JsonNode c : info.path("capabilities")) if ("vision".equals(c.asText())) return true;
		return false;
	}

	private JsonNode show(String model) {
		// A null from fetchShow leaves no entry in the map, so a failed or non-200 lookup is
		// retried on the next call instead of being cached. The endpoint is part of the key so
		// that two servers offering the same model name keep separate documents. Callers asking
		// for the same key wait while the blocking fetch runs.
		return MODEL_INFO.computeIfAbsent(endpoint + "|" + model, key -> fetchShow(model));
	}

	private JsonNode fetchShow(String model) {
		try {
			ObjectNode body = ObjectMapper.getMapper().createObjectNode();
			body.put("model", model);
			HttpRequest req = HttpRequest.newBuilder()
				.uri(URI.create(endpoint + "/api/show"))
				.header("Content-Type", "application/json")
				.timeout(SHOW_TIMEOUT)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();
			HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
			// A non-200 response gives null, which is not cached.
			if (resp.statusCode() != 200) return null;
			return ObjectMapper.getMapper().readTree(resp.body());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Fetch the model's context window from the Ollama /api/show endpoint, capped to MAX_NUM_CTX. */
	@Override
	protected long fetchContextWindow(String modelName) {
		// A model reporting 131072 is asked for 65536. A model with no length falls back to
		// 200,000, which is also capped to 65536.
		return Math.min(contextLength(show(modelName)), MAX_NUM_CTX);
	}

	/** The context length carried by an /api/show document, or 200,000 when it has none. */
	static long contextLength(JsonNode model) {
		if (model != null) {
			JsonNode info = model.path("model_info");
			// The key is built from the architecture name, for example "llama" gives
			// "llama.context_length". A missing architecture gives ".context_length", which never
			// matches, so the fallback applies.
			JsonNode value = info.path(info.path("general.architecture").asText() + ".context_length");
			if (value.canConvertToLong()) return value.asLong();
		}
		return 200_000L;
	}
}
