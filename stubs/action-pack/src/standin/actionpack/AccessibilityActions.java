/*
 * Stand-in for a separately built action pack (a plug-in jar of actions loaded by
 * josf.packs.ActionPack from the packs folder). It holds only acc-verify, which checks the page
 * in the browser for a few common accessibility faults (images without alt text, form fields and
 * buttons or links without an accessible name, a page without lang or title) and adds the report
 * to the context.
 */
package standin.actionpack;

import java.util.List;
import java.util.Map;

import josf.action.JosfAction;
import josf.action.Status;
import josf.action.web.WebAction;

public class AccessibilityActions {

    private static final String CHECKS = """
            const found = [];
            const where = e => e.tagName.toLowerCase() + (e.id ? '#' + e.id : '');
            const labelled = e => e.getAttribute('aria-label') || e.getAttribute('aria-labelledby') || e.getAttribute('title')
                || (e.id && document.querySelector('label[for="' + e.id + '"]')) || e.closest('label');
            document.querySelectorAll('img:not([alt])').forEach(e => found.push({rule: 'image-alt', element: where(e)}));
            document.querySelectorAll('input:not([type=hidden]):not([type=submit]):not([type=button]), select, textarea')
                .forEach(e => { if (!labelled(e)) found.push({rule: 'label', element: where(e)}); });
            document.querySelectorAll('button, a[href]')
                .forEach(e => { if (!labelled(e) && !e.innerText.trim()) found.push({rule: 'name', element: where(e)}); });
            if (!document.documentElement.getAttribute('lang')) found.push({rule: 'html-has-lang', element: 'html'});
            if (!document.title.trim()) found.push({rule: 'document-title', element: 'title'});
            return found;""";

    @JosfAction(actionId = "acc-verify", name = "Verify accessibility", category = "Accessibility", actionPack = WebActions.PACK,
            description = "Checks the page for images without alt text, unlabelled fields, nameless buttons and links, a missing lang and title.")
    public static class Verify extends WebAction {
        @Override
        public void execute() {
            List<?> violations = (List<?>) getWebAUT().getJavascriptExecutor().executeScript(CHECKS);
            getContext().getAccessibilityReports().add(Map.of("url", getWebAUT().getPath(), "violations", violations));
            setResult(violations.isEmpty() ? Status.PASS : Status.FAIL,
                    violations.isEmpty() ? "No accessibility faults found" : violations.size() + " accessibility faults: " + violations);
        }
    }
}
