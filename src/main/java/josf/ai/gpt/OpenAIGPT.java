package josf.ai.gpt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.openai.azure.credential.AzureApiKeyCredential;
import com.openai.client.OpenAIClientAsync;
import com.openai.client.okhttp.OpenAIOkHttpClientAsync;
import com.openai.core.JsonValue;
import com.openai.core.Timeout;
import com.openai.core.http.AsyncStreamResponse;
import com.openai.errors.InternalServerException;
import com.openai.errors.OpenAIIoException;
import com.openai.errors.OpenAIServiceException;
import com.openai.errors.RateLimitException;
import com.openai.models.FunctionDefinition;
import com.openai.models.FunctionParameters;
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam;
import com.openai.models.chat.completions.ChatCompletionChunk;
import com.openai.models.chat.completions.ChatCompletionContentPart;
import com.openai.models.chat.completions.ChatCompletionContentPartImage;
import com.openai.models.chat.completions.ChatCompletionContentPartText;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.chat.completions.ChatCompletionFunctionTool;
import com.openai.models.chat.completions.ChatCompletionMessageFunctionToolCall;
import com.openai.models.chat.completions.ChatCompletionMessageToolCall;
import com.openai.models.chat.completions.ChatCompletionStreamOptions;
import com.openai.models.chat.completions.ChatCompletionTool;
import com.openai.models.chat.completions.ChatCompletionToolChoiceOption;
import com.openai.models.chat.completions.ChatCompletionToolMessageParam;
import com.openai.models.chat.completions.ChatCompletionUserMessageParam;
import com.openai.models.completions.CompletionUsage;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import josf.ai.gpt.models.ChatMessage;
import josf.ai.gpt.models.ResponseChunk;
import josf.ai.gpt.models.ResponseChunkType;
import josf.ai.gpt.models.UsageUpdate;
import josf.ai.gpt.tools.GPTTool;
import josf.ai.gpt.tools.ToolImage;
import josf.storage.workspace.AzureOpenAIGPTSettings;
import josf.storage.workspace.OpenAIGPTSettings;

public class OpenAIGPT extends GPT {

   /**
    * Upper bound on completion tokens per round, not per turn.
    */
   private static final long DEFAULT_MAX_TOKENS = 16000L;

   private OpenAIClientAsync client;

   private String apiKey;

   private String deploymentName;
   private String endpoint;

   // Tool exchanges persisted behind each assistant message, keyed by identity
   // because consecutive turns may hold equal messages.
   private final Map<ChatMessage, List<Object>> persistedTurnExchanges = new IdentityHashMap<>();

   // Network timeouts: connect to detect a dead server fast, read = maximum
   // silence of the stream, request = total budget of a round.
   static final Timeout TIMEOUT = Timeout.builder()
      .connect(Duration.ofSeconds(10))
      .read(Duration.ofSeconds(120))
      .request(Duration.ofMinutes(10))
      .build();

   public OpenAIGPT(AzureOpenAIGPTSettings settings) {
      super();
      this.apiKey = settings.getApiKey();
      this.endpoint = settings.getConnectionString();
      this.deploymentName = settings.getModelName();
      
      // Azure: the endpoint is the base URL and the key travels as an Azure API key credential.
      this.client = OpenAIOkHttpClientAsync.builder()
         .baseUrl(this.endpoint)
         .credential(AzureApiKeyCredential.create(this.apiKey))
         .timeout(TIMEOUT)
         // Retries are handled here (waiting via retryDelayMs and re-sending the
         // stream), so the SDK's own are disabled.
         .maxRetries(0)
         .build();
   }

   public OpenAIGPT(OpenAIGPTSettings settings) {
      super();
      this.apiKey = settings.getApiKey();
      // A null endpoint marks vanilla OpenAI: the context window is then keyed "openai" and fixed
      // at 128k.
      this.endpoint = null;
      this.deploymentName = settings.getModelName();

      this.client = OpenAIOkHttpClientAsync.builder()
         .apiKey(this.apiKey)
         .timeout(TIMEOUT)
         // See the Azure constructor: 0 retries, handled here (backoff + stream re-sending).
         .maxRetries(0)
         .build();
   }

   @Override
   public void ask(ChatMessage message, Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
      // Only the text is copied into a new user message, owner forced to "user".
      ChatMessage userMsg = new ChatMessage();
      userMsg.setOwner("user");
      userMsg.setText(message.getText());
      this.chatHistory.add(userMsg);
      resetTurnUsage();
      // Cleared before the first round: a cancel left over from the previous turn would otherwise
      // close the new stream at once.
      cancelled.set(false);
      this.sendWithToolLoop(new ArrayList<>(), new ArrayList<>(), 0, onChunk, onError, onDone);
   }
   /**
    * One round trip to the model with streaming. On a tool-call round,
    * executes all the calls of the round, reporting them via onChunk
    * (TOOL_CALL/TOOL_RESULT chunks), rebuilds the request with the results and
    * opens another round until a round comes without tool calls (end of the turn).
    *
    * @param toolExchanges messages accumulated THIS turn but not yet
    *                      persisted: the assistant(tool_calls) of each round and its
    *                      tool messages with the RAW results (enable the reasoning
    *                      of the current turn).
    * @param compressedExchanges mirrored list with the tool results compressed
    *                      (GPT.compressToolResult): what outlives the turn and is
    *                      persisted behind the ChatMessage of the final answer.
    * @param retryAttempt attempt number of this round for retries control (0 = first).
    */
   private void sendWithToolLoop(List<Object> toolExchanges, List<Object> compressedExchanges,
                                 int retryAttempt,
                                 Consumer<String> onChunk, Consumer<Throwable> onError, Runnable onDone) {
      // Context window from the Azure metadata endpoint (vanilla OpenAI: 128k).
      long contextWindow = getContextWindow(endpoint != null ? endpoint : "openai", this.deploymentName);

      ChatCompletionCreateParams.Builder chatBuilder = ChatCompletionCreateParams.builder()
         .model(this.deploymentName)
         .maxCompletionTokens(DEFAULT_MAX_TOKENS)
         // Per-round usage (including cached input tokens) is only sent in the
         // stream when this flag is set
         .streamOptions(ChatCompletionStreamOptions.builder().includeUsage(true).build());

      // Rebuild the context from the history
      for (ChatMessage c : chatHistory) {
         if ("system".equals(c.getOwner())) {
            chatBuilder.addSystemMessage(c.getText());
         } else if ("user".equals(c.getOwner())) {
            chatBuilder.addUserMessage(c.getText());
         } else if ("assistant".equals(c.getOwner())) {
            // Re-inflate the tool exchange persisted behind THIS answer (kept in
            // memory of the current process only)
            for (Object tm : persistedTurnExchanges.getOrDefault(c, List.of())) {
               // Persisted exchanges go before the answer text they led to, rebuilding the order
               // tool_calls, tool results, final answer.
               if (tm instanceof ChatCompletionAssistantMessageParam ca) {
                  chatBuilder.addMessage(ca);
               } else if (tm instanceof ChatCompletionToolMessageParam tt) {
                  chatBuilder.addMessage(tt);
               }
            }
            chatBuilder.addAssistantMessage(c.getText());
         }
      }
      // Dynamic constraints at the end of the context (only the ones that loaded without error)
      if (this.context != null) {
         // Constraint prompts go after the whole history and before this turn's tool exchanges.
         List<String> loaded = this.context.getLoadedConstraintPrompts();
         if (loaded != null) {
            loaded.forEach(chatBuilder::addSystemMessage);
         }
      }
      // Include the messages accumulated this turn (assistant tool_calls + tool results)
      for (Object m : toolExchanges) {
         if (m instanceof ChatCompletionAssistantMessageParam ca) {
            chatBuilder.addMessage(ca);
         } else if (m instanceof ChatCompletionToolMessageParam tt) {
            chatBuilder.addMessage(tt);
         } else if (m instanceof ChatCompletionUserMessageParam ui) {
            // Image returned by a previous tool of this turn
            chatBuilder.addMessage(ui);
         }
      }

      // Tools and the auto tool choice are sent only when at least one tool is registered.
      if (!this.gptTools.isEmpty()) {
         chatBuilder.tools(buildOpenAITools());
         chatBuilder.toolChoice(ChatCompletionToolChoiceOption.ofAuto(ChatCompletionToolChoiceOption.Auto.AUTO));
      }

      // This round's tool calls, assembled by index
      Map<Long, OpenAIPendingToolCall> pendingTools = new LinkedHashMap<>();
      List<String> fullResponse = new ArrayList<>();
      // Usage of the round: filled in from the usage chunk; the USAGE chunks
      // carry the turn totals (withTurnTotals) for the dashboard and the tracker.
      UsageUpdate usageUpdate = new UsageUpdate();
      usageUpdate.setContextWindow(contextWindow);

      // Streaming: content chunks go out to the dashboard as they arrive
      // (ResponseChunkType CHUNK), tool call deltas assemble in pendingTools.
      AsyncStreamResponse<ChatCompletionChunk> stream = client.chat().completions().createStreaming(chatBuilder.build());
      // Registered before subscribing so a cancel during streaming closes this stream. The check
      // after subscribe covers a cancel that came before this line.
      this.cancelAction.set(stream::close);
      stream.subscribe(new AsyncStreamResponse.Handler<ChatCompletionChunk>() {
         @Override
         public void onNext(ChatCompletionChunk chunk) {
            // Usage of the round arrives in its own chunk (includeUsage)
            chunk.usage().ifPresent(u -> {
               usageUpdate.setInputTokens(u.promptTokens());
               usageUpdate.setOutputTokens(u.completionTokens());
               usageUpdate.setCachedInputTokens(u.promptTokensDetails()
                  .flatMap(CompletionUsage.PromptTokensDetails::cachedTokens).orElse(0L));
               // Integer percent, truncated: 64,000 prompt tokens in a 128,000 window gives 50. A
               // window of 0 gives 0, not a division error.
               usageUpdate.setPct(contextWindow > 0 ? (u.promptTokens() * 100) / contextWindow : 0);
               // Live meter DURING the answer: totals accumulated
               // over the loop iterations
               onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, withTurnTotals(usageUpdate)).toString());
            });
            for (ChatCompletionChunk.Choice choice : chunk.choices()) {
               choice.delta().content().ifPresent(text -> {
                  onChunk.accept(new ResponseChunk(ResponseChunkType.CHUNK, text).toString());
                  fullResponse.add(text);
               });
               choice.delta().toolCalls().ifPresent(tcs -> {
                  for (ChatCompletionChunk.Choice.Delta.ToolCall tc : tcs) {
                     // Deltas of one call share an index. The id and name arrive once and argument
                     // fragments are appended in arrival order. The LinkedHashMap keeps calls in
                     // first-seen order.
                     long idx = tc.index();
                     OpenAIPendingToolCall pending = pendingTools.computeIfAbsent(idx, k -> new OpenAIPendingToolCall());
                     tc.id().ifPresent(v -> pending.id = v);
                     tc.function().ifPresent(f -> {
                        f.name().ifPresent(v -> pending.name = v);
                        f.arguments().ifPresent(pending.arguments::append);
                     });
                  }
               });
            }
         }

         @Override
         public void onComplete(Optional<Throwable> error) {
            // Usage of the request goes out (and joins the loop total) EVEN on
            // rounds that end with error/cancellation: the tokens were spent either way.
            reportRoundUsage(usageUpdate, error.isEmpty() && !pendingTools.isEmpty());

            if (error.isPresent()) {
               Throwable cause = unwrap(error.get());
               // Retry: re-send the WHOLE round with the same exchanges; on
               // cancellation during the wait, the turn is persisted as interrupted.
               if (!cancelled.get() && retryAttempt < MAX_ROUND_RETRIES && isRetryable(cause)) {
                  // The failed attempt's tokens join the turn total before the wait; the retried
                  // round starts a new UsageUpdate.
                  commitRoundUsage(usageUpdate);
                  scheduleRoundRetry(describe(cause), retryAttempt, GPT.retryDelayMs(retryAttempt, retryAfterMs(cause)),
                     onChunk,
                     () -> sendWithToolLoop(toolExchanges, compressedExchanges, retryAttempt + 1,
                        onChunk, onError, onDone),
                     () -> {
                        // The partial text of the failed attempt is not kept here, only the
                        // compressed rounds before it.
                        persistInterruptedTurn("", compressedExchanges, "cancelled by the user");
                        onError.accept(new CancellationException("cancelled by the user"));
                     });
                  return;
               }
               // Interrupted round: keeps the partial answer, with
               // the tool rounds already spent compressed.
               persistInterruptedTurn(String.join("", fullResponse), compressedExchanges,
                  cancelled.get() ? "cancelled by the user" : "error: " + describe(cause));
               // The original error is passed on, not the unwrapped cause used for the retry
               // decision and the description.
               onError.accept(error.get());
               return;
            }
            String roundText = String.join("", fullResponse);
            // A last USAGE chunk with the turn totals goes out before onDone, on every normal end
            // of the turn.
            Runnable endTurn = () -> {
               onChunk.accept(new ResponseChunk(ResponseChunkType.USAGE, withTurnTotals(usageUpdate)).toString());
               onDone.run();
            };

            if (pendingTools.isEmpty()) {
               // Final round: add the answer to chatHistory and persist the
               // compressed tool exchange behind the ChatMessage that carries it.
               ChatMessage answer = new ChatMessage();
               answer.setOwner("assistant");
               answer.setText(roundText);
               chatHistory.add(answer);
               if (!compressedExchanges.isEmpty()) {
                  // Stored as a copy and only when tools ran, so plain answers add no map entry.
                  persistedTurnExchanges.put(answer, new ArrayList<>(compressedExchanges));
               }
               endTurn.run();
               return;
            }

            // The round ended with tool calls: turn the buffer into the
            // assistant message with tool_calls and execute each tool.
            List<ChatCompletionMessageToolCall> tcs = new ArrayList<>();
            for (OpenAIPendingToolCall pending : pendingTools.values()) {
               tcs.add(ChatCompletionMessageToolCall.ofFunction(
                  ChatCompletionMessageFunctionToolCall.builder()
                     .id(pending.id)
                     .function(ChatCompletionMessageFunctionToolCall.Function.builder()
                        .name(pending.name)
                        .arguments(pending.arguments.toString())
                        .build())
                     .build()));
            }
            ChatCompletionAssistantMessageParam.Builder assistantToolCallBuilder = ChatCompletionAssistantMessageParam.builder()
               .toolCalls(tcs);
            // Content is set only when the round produced text alongside its calls.
            if (! roundText.isEmpty()) {
               assistantToolCallBuilder.content(roundText);
            }
            ChatCompletionAssistantMessageParam assistantToolCallMsg = assistantToolCallBuilder.build();

            // Fresh copies, never in-place additions: a retry of the current round re-sends
            // toolExchanges and compressedExchanges and needs them exactly as they were.
            List<Object> newToolExchanges = new ArrayList<>(toolExchanges);
            newToolExchanges.add(assistantToolCallMsg);
            List<Object> newCompressedExchanges = new ArrayList<>(compressedExchanges);
            newCompressedExchanges.add(assistantToolCallMsg);

            // At most one tool call that awaits the user per round:
            // the second one gets its result WITHOUT running, to avoid two
            // questions on screen at the same time.
            boolean userBlocked = false;
            List<ChatCompletionUserMessageParam> thisRoundShots = new ArrayList<>();
            for (OpenAIPendingToolCall call : pendingTools.values()) {
               // Cancelled turn: every tool_call still NEEDS its role:tool
               // result for history coherence; it gets the cancelled result
               // without executing.
               if (cancelled.get()) {
                  ChatCompletionToolMessageParam cancelledMsg = ChatCompletionToolMessageParam.builder()
                     .toolCallId(call.id)
                     .content(CANCELLED_TOOL_RESULT)
                     .build();
                  newToolExchanges.add(cancelledMsg);
                  newCompressedExchanges.add(cancelledMsg);
                  continue;
               }
               // A call streamed without argument fragments is parsed as an empty object.
               String tcInput = call.arguments.isEmpty() ? "{}" : call.arguments.toString();
               // Arguments that do not parse are shown as an empty object; executeToolCall turns
               // them into a failure result for the model.
               JsonObject tcJson;
               try {
                  tcJson = new JsonObject(tcInput);
               } catch (RuntimeException e) {
                  tcJson = new JsonObject();
               }
               // The subject is removed only from the copy shown in the TOOL_CALL chunk;
               // executeToolCall parses call.arguments again, so the tool still receives it.
               String subject = tcJson.getString("subject", call.name);
               tcJson.remove("subject");

               String trContent;
               // The second and later waiting calls of a round get an error result without
               // running, but still get a role:tool message, so every tool_call id is answered.
               if (waitsForUser(call.name) && userBlocked) {
                  trContent = new JsonObject()
                     .put("error", "Only one call that waits for the user (ask_questions or a "
                        + "proposal) is executed per response: the user answers first. "
                        + "This call was ignored.")
                     .encode();
               } else {
                  // Dispatch BLOCKING to the proper executor: backend tool
                  // runs here; frontend tool goes out via dashboard and
                  // waits for the return.
                  JsonObject tcChunk = new JsonObject()
                     .put("name", call.name)
                     .put("subject", subject)
                     .put("input", tcJson);
                  boolean frontendTool = isFrontendTool(call.name);
                  if (frontendTool) {
                     tcChunk.put("frontend", true);
                  }
                  onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_CALL, tcChunk.encode()).toString());
                  // Blocks this callback until the frontend returns a result or the tool finishes.
                  trContent = frontendTool
                     ? awaitFrontendToolResult()
                     : executeToolCall(call);
                  // Image tool: the image goes to the next round as its own
                  // message; the text result (without the base64) is masked
                  // for the history and the dashboard
                  ToolImage.Split split = ToolImage.split(trContent);
                  split.image().ifPresent(image -> thisRoundShots.add(imageMessage(call.name, image)));
                  // Only the masked text without the base64 goes to the dashboard and the history.
                  trContent = maskToolResult(split.text());
                  onChunk.accept(new ResponseChunk(ResponseChunkType.TOOL_RESULT, trContent).toString());
                  // A refused waiting call does not block, so a later waiting call in the same
                  // round can still run.
                  if (waitsForUser(call.name) && !GPT.isRefusal(trContent)) {
                     userBlocked = true;
                  }
               }
               // The raw result feeds the next rounds of this turn. The compressed one is what
               // gets persisted behind the answer.
               newToolExchanges.add(ChatCompletionToolMessageParam.builder()
                  .toolCallId(call.id)
                  .content(trContent)
                  .build());
               newCompressedExchanges.add(ChatCompletionToolMessageParam.builder()
                  .toolCallId(call.id)
                  .content(compressToolResult(call.name, trContent))
                  .build());
            }
            // Images go LAST in the next round's request.
            newToolExchanges.addAll(thisRoundShots);

            // A handed-over turn ends here with no further round, and the anchor message carries
            // the round's exchange.
            if (userBlocked) {
               // The anchor ChatMessage carries this round (text + calls + results);
               // the user's answer follows in the next user message.
               ChatMessage anchor = addAssistantTurn(roundText,
                  "[Handed the turn to the user with the tool call above. "
                     + "Their answer follows in the next user message.]");
               persistedTurnExchanges.put(anchor, new ArrayList<>(newCompressedExchanges));
               endTurn.run();
            } else if (cancelled.get()) {
               // Cancelled after the round's tools ran: exchange persisted
               persistInterruptedTurn("", newCompressedExchanges, "cancelled by the user");
               endTurn.run();
            } else {
               // The round's usage joins the loop total before the next round.
               // Images from older rounds are trimmed from the request (only
               // the latest travels).
               commitRoundUsage(usageUpdate);
               // retryAttempt restarts at 0 because each new round gets its own retry budget. Only
               // the raw list is trimmed; the compressed list never holds images.
               sendWithToolLoop(GPT.withLatestImageOnly(newToolExchanges, ChatCompletionUserMessageParam.class::isInstance),
                  newCompressedExchanges, 0, onChunk, onError, onDone);
            }
         }
      });
      // Cancelled while subscribing: close the stream right away.
      if (cancelled.get()) {
         // A cancel that raced the subscription would otherwise leave the stream open until it
         // finishes.
         stream.close();
      }
   }

   /**
    * Records an interrupted turn (error/cancellation mid-round) with its exchange
    * already compressed.
    *
    * @param partialText round text generated before the interruption
    * @param compressedExchanges compressed exchanges to persist behind the turn
    * @param reason why the turn was interrupted
    */
   private void persistInterruptedTurn(String partialText, List<Object> compressedExchanges, String reason) {
      // Number of tool rounds spent before the interruption
      // (count of assistant tool_calls messages, one per round)
      long rounds = compressedExchanges.stream()
         .filter(ChatCompletionAssistantMessageParam.class::isInstance).count();
      ChatMessage anchor = addInterruptedTurn(partialText, (int) rounds, reason);
      if (!compressedExchanges.isEmpty()) {
         persistedTurnExchanges.put(anchor, new ArrayList<>(compressedExchanges));
      }
   }

   /**
    * Walks the cause chain down to the first OpenAI service or IO exception,
    * or to the last cause when there is none.
    *
    * @param error exception reported by the stream
    * @return the unwrapped exception
    */
   private static Throwable unwrap(Throwable error) {
      Throwable current = error;
      // Stops at the first service or IO exception, at a cause-less throwable, or at a throwable
      // that is its own cause.
      while (!(current instanceof OpenAIServiceException) && !(current instanceof OpenAIIoException)
            && current.getCause() != null && current.getCause() != current) {
         current = current.getCause();
      }
      return current;
   }

   /**
    * Retryable failure: throttling (429), server errors (5xx) or network
    * problems. NOT the fatal ones (auth, other 4xx errors of the request,
    * exhausted quota). Argument already {@link #unwrap unwrapped}.
    *
    * @param error exception already unwrapped from the AsyncStreamResponse wrapper
    * @return {@code true} if the round deserves another attempt
    */
   private static boolean isRetryable(Throwable error) {
      // 429 with the quota gone: waiting does not help, no point retrying
      if (error instanceof OpenAIServiceException se
            && se.code().map("insufficient_quota"::equals).orElse(false)) {
         return false;
      }
      if (error instanceof RateLimitException || error instanceof InternalServerException
            || error instanceof OpenAIIoException) {
         return true;
      }
      if (error instanceof OpenAIServiceException se) {
         String type = se.type().orElse("");
         String code = se.code().orElse("");
         // Fallback for service errors of other classes: the status code and the type or code
         // fields decide.
         return se.statusCode() == 429 || se.statusCode() >= 500
            || type.equals("server_error") || type.equals("rate_limit_error")
            || code.equals("rate_limit_exceeded") || code.equals("server_error");
      }
      return false;
   }

   /**
    * Waiting suggested by the server (header Retry-After-Ms or Retry-After),
    * {@code null} when none travels: {@link GPT#retryDelayMs} falls back to backoff.
    *
    * @param error already unwrapped exception
    * @return milliseconds of suggested waiting, or {@code null}
    */
   private static Long retryAfterMs(Throwable error) {
      if (error instanceof OpenAIServiceException se) {
         return parseRetryAfterMs(se.headers().values("retry-after-ms"),
            se.headers().values("retry-after"));
      }
      return null;
   }

   /**
    * Human description of a terminal exception (within a retry event or as an error).
    *
    * @param error already {@link #unwrap unwrapped} exception
    * @return readable text of the failure
    */
   private static String describe(Throwable error) {
      if (error instanceof RateLimitException) {
         return "Rate limit reached";
      }
      // The timeout test must come before the generic IO case below.
      if (error instanceof OpenAIIoException && isTimeout(error)) {
         // Reports the read timeout, that is "120 seconds" with the current TIMEOUT.
         return "No answer from the AI within " + TIMEOUT.read().toSeconds() + " seconds";
      }
      if (error instanceof OpenAIIoException) {
         return "Connection to the LLM service lost";
      }
      return error.getMessage() != null
         ? error.getMessage() : error.getClass().getSimpleName();
   }

   private static final ObjectMapper SCHEMA_MAPPER = new ObjectMapper();

   /**
    * Translates the registered {@link GPTTool} into the format that OpenAI expects.
    * The JSON Schema of each tool is passed as an opaque map (Jackson): its type,
    * properties and required carry through verbatim.
    */
   private List<ChatCompletionTool> buildOpenAITools() {
      return this.gptTools.stream().map(tool -> {
         try {
            // Only type, properties and required are carried into the parameters. Any other
            // top-level schema key is dropped.
            Map<String, Object> schemaMap = SCHEMA_MAPPER.readValue(
               tool.getEnrichedInputSchema().encode(), new TypeReference<>() {});
            FunctionParameters parameters = FunctionParameters.builder()
               .putAdditionalProperty("type", JsonValue.from(schemaMap.get("type")))
               .putAdditionalProperty("properties", JsonValue.from(schemaMap.get("properties")))
               .putAdditionalProperty("required", JsonValue.from(schemaMap.get("required")))
               .build();
            return ChatCompletionTool.ofFunction(ChatCompletionFunctionTool.builder()
               .function(FunctionDefinition.builder()
                  .name(tool.getName())
                  .description(tool.getDescription())
                  .parameters(parameters)
                  .build())
               .build());
         } catch (Exception e) {
            // A schema failure throws out of sendWithToolLoop before any stream is opened.
            throw new RuntimeException("Failed to build tool schema for " + tool.getName(), e);
         }
      }).toList();
   }

   private String executeToolCall(OpenAIPendingToolCall call) {
      try {
         // Every failure, bad JSON included, becomes a result string through toolFailure instead
         // of an exception.
         String args = call.arguments.length() == 0 ? "{}" : call.arguments.toString();
         JsonObject params = new JsonObject(args);
         // The first tool with a matching name runs. An unknown name yields an error JSON as the
         // result.
         return this.gptTools.stream()
            .filter(t -> t.getName().equals(call.name))
            .findFirst()
            .map(t -> t.execute(params, getProjectId()).encode())
            .orElse("{\"error\":\"Unknown tool: " + call.name + "\"}");
      } catch (Exception e) {
         return toolFailure(call.name, e);
      }
   }

   /** Accumulates a tool call delta (index/id/name/arguments JSON) until the round is complete. */
   private static final class OpenAIPendingToolCall {
      /**
       * Both stay null when no delta carried them.
       */
      String id;
      String name;
      final StringBuilder arguments = new StringBuilder();
   }

   // Model families that accept image input; the lookbehind keeps a family
   // from matching inside another name. TEXT_ONLY excludes text/audio derivatives.
   private static final java.util.regex.Pattern READS_IMAGES = java.util.regex.Pattern.compile(
      "(?<![a-z0-9.])(chatgpt-4o|gpt-4o|gpt-4\\.\\d|gpt-4-turbo(?!-preview)|gpt-4-vision|gpt-[5-9]|o1(?!-mini|-preview)|o3(?!-mini)|o[4-9])");
   /**
    * Applied after READS_IMAGES: "gpt-4o-audio-preview" matches gpt-4o but is rejected here, while
    * "gpt-4o-mini" reads images.
    */
   private static final java.util.regex.Pattern TEXT_ONLY = java.util.regex.Pattern.compile(
      "audio|realtime|search|transcribe|tts");

   /**
    * Whether the model name matches a family that reads images, textual
    * derivatives (audio, realtime, search, transcribe, tts) excluded.
    *
    * @param model deployment/model name, case-insensitive
    * @return {@code true} if the family accepts image input
    */
   static boolean readsImages(String model) {
      // A null model name becomes "" and matches nothing, so it reads no images.
      String name = model == null ? "" : model.toLowerCase(java.util.Locale.ROOT);
      // The lookbehind allows a hyphen before the family, so "my-o3" matches, while "xo3" or
      // "1.o3" do not.
      return READS_IMAGES.matcher(name).find() && !TEXT_ONLY.matcher(name).find();
   }

   @Override
   public boolean takesImages() {
      return readsImages(this.deploymentName);
   }

   /**
    * Builds the message with the returned image, prefixed with a textual note
    * that tells the model what it is about to see.
    *
    * @param toolName tool that produced the image (used in the note)
    * @param image extracted image
    * @return user message with the note and the image (image_url in data URL format)
    */
   static ChatCompletionUserMessageParam imageMessage(String toolName, ToolImage image) {
      // The note comes before the image so the model reads what it is about to see.
      return ChatCompletionUserMessageParam.builder()
         .contentOfArrayOfContentParts(List.of(
            ChatCompletionContentPart.ofText(ChatCompletionContentPartText.builder()
               .text(imageNote(toolName)).build()),
            ChatCompletionContentPart.ofImageUrl(ChatCompletionContentPartImage.builder()
               .imageUrl(ChatCompletionContentPartImage.ImageUrl.builder()
                  .url("data:" + image.mediaType() + ";base64," + image.base64())
                  .build())
               .build())))
         .build();
   }

   /**
    * Fetches the model's input window via the Azure metadata endpoint:
    * {@code GET {endpoint}/openai/models/{model}} ->
    * {@code capabilities.max_input_tokens}.
    *
    * @param modelId model/deployment ID
    * @return input tokens accepted (128k without endpoint, field or on failure)
    */
   @Override
   protected long fetchContextWindow(String modelId) {
      if (endpoint == null) {
         return 128_000L;
      }
      // The HttpClient is closed by try-with-resources, so each call builds and releases its own
      // client.
      try (HttpClient httpClient = HttpClient.newHttpClient()) {
         // A trailing "/openai" or "/openai/" is stripped so the path below does not double it.
         String base = endpoint.replaceAll("/openai/?$", "");
         String url = base + "/openai/models/" + modelId + "?api-version=2024-10-21";
         HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("api-key", apiKey)
            .GET().build();
         HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
         // Any other status, a missing field or an unparsable body falls through to the 128k
         // default.
         if (response.statusCode() == 200) {
            JsonObject json = new JsonObject(response.body());
            JsonObject caps = json.getJsonObject("capabilities");
            if (caps != null) {
               Integer maxInput = caps.getInteger("max_input_tokens");
               if (maxInput != null) return maxInput.longValue();
            }
         }
      } catch (InterruptedException e) {
         // The interrupt flag is restored before falling back to the default.
         Thread.currentThread().interrupt();
      } catch (Exception e) {
         // Ignored: Fallback to default
      }
      return 128_000L;
   }
}
