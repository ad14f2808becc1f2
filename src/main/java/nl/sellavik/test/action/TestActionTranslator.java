package nl.sellavik.test.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfSubAction;
import josf.packs.ActionPack;

/** Describes the installed actions from their annotations. */
public class TestActionTranslator {

    /**
     * The installed actions by category, categories and actions in pack order. Every call builds
     * new objects, so a caller may change what it gets.
     */
    public static Map<String, List<ExposableJosfAction>> getActionCollection() {
        Map<String, List<ExposableJosfAction>> collection = new LinkedHashMap<>();
        for (ExposableJosfAction action : actions()) {
            collection.computeIfAbsent(action.category, c -> new ArrayList<>()).add(action);
        }
        return collection;
    }

    /** GET /api/action: every installed action, as a JSON array. */
    public static void getListOfActions(RoutingContext ctx) {
        ctx.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .setStatusCode(200)
                .end(Json.encode(actions()));
    }

    private static List<ExposableJosfAction> actions() {
        List<ExposableJosfAction> actions = new ArrayList<>();
        for (Class<BaseAction> actionClass : ActionPack.getActionClasses()) {
            JosfAction annotation = actionClass.getAnnotation(JosfAction.class);
            if (annotation == null) {
                continue;
            }
            ExposableJosfAction action = new ExposableJosfAction();
            action.actionId = annotation.actionId();
            action.name = annotation.name();
            action.description = annotation.description();
            action.extendedDescription = annotation.extendedDescription();
            action.category = annotation.category();
            action.icon = annotation.icon();
            action.actionPack = annotation.actionPack();
            action.version = annotation.version();
            action.requiresLicence = annotation.requiresLicence();
            action.options = options(annotation.options());
            for (JosfSubAction subAnnotation : annotation.subActions()) {
                ExposableJosfAction.SubAction subAction = new ExposableJosfAction.SubAction();
                subAction.subActionId = subAnnotation.subActionId();
                subAction.name = subAnnotation.name();
                subAction.description = subAnnotation.description();
                subAction.options = options(subAnnotation.options());
                action.subActions.add(subAction);
            }
            actions.add(action);
        }
        return actions;
    }

    private static List<ExposableJosfAction.Option> options(JosfActionOption[] annotations) {
        List<ExposableJosfAction.Option> options = new ArrayList<>();
        for (JosfActionOption annotation : annotations) {
            ExposableJosfAction.Option option = new ExposableJosfAction.Option();
            option.name = annotation.name();
            option.type = annotation.type().getSimpleName();
            option.initialValue = annotation.initialValue();
            option.description = annotation.description();
            options.add(option);
        }
        return options;
    }
}
