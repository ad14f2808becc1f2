package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Corrects web actions whose {@code actionId} names a sub-entry of an action
 * instead of an action.
 */
final class ActionIds {

  private ActionIds() {
  }

  /**
   * Moves a misplaced sub-entry ID out of the action ID and onto the
   * {@code subActionId}, for every web action whose {@code actionId} is not an
   * action. An ID that no single action owns stays untouched.
   *
   * @param testCase the generated test case
   * @param projectActions the actions learned from all maps of the project
   *
   * @return the number of corrected web actions
   */
  static int correct(JsonObject testCase, Map<String, Map<String, Set<String>>> projectActions) {
    int corrected = 0;
    for (JsonObject webAction : webActions(testCase)) {
      String actionId = webAction.getString("actionId");
      // An id that names an action in any map of the project is left as it is.
      if (actionId == null || isAction(actionId, projectActions)) {
        continue;
      }
      // The owner must be unique over all maps. The same action in two maps holding this id counts
      // twice, so it also leaves the id untouched.
      String owner = owner(actionId, projectActions);
      if (owner == null) {
        continue;
      }
      webAction.put("actionId", owner);
      // A sub-action already set is kept; only the action id is replaced.
      if (webAction.getString("subActionId", "").isBlank()) {
        webAction.put("subActionId", actionId);
      }
      corrected++;
    }
    return corrected;
  }

  private static boolean isAction(String id, Map<String, Map<String, Set<String>>> project) {
    return project.values().stream().anyMatch(actions -> actions.containsKey(id));
  }

  private static String owner(String id, Map<String, Map<String, Set<String>>> project) {
    List<String> owners = new ArrayList<>();
    project.values().forEach(actions -> actions.forEach((action, subs) -> {
      if (subs.contains(id)) {
        owners.add(action);
      }
    }));
    return owners.size() == 1 ? owners.get(0) : null;
  }

  private static List<JsonObject> webActions(Object node) {
    List<JsonObject> found = new ArrayList<>();
    if (node instanceof JsonObject object) {
      if (object.getValue("webAction") instanceof JsonObject webAction) {
        found.add(webAction);
      }
      object.forEach(entry -> {
        // The contents of a webAction are not searched, so a webAction nested inside another one
        // is never corrected.
        if (!"webAction".equals(entry.getKey())) {
          found.addAll(webActions(entry.getValue()));
        }
      });
    } else if (node instanceof JsonArray array) {
      array.forEach(item -> found.addAll(webActions(item)));
    }
    return found;
  }
}
