/*
 * Reduces an HTML page to a compact skeleton of its body that keeps form controls, readable text,
 * landmarks, dialogs and elements that identify themselves. Both strip overloads first delete
 * every comment in the body, then walk each body child depth-first through processNode.
 * processNode deletes media and metadata tags, handles an element's children before the element
 * itself, then either filters its attributes against a whitelist, clears them all, or unwraps it
 * into its parent. The tag sets and the DIALOGS selector are immutable and are the only shared
 * state.
 */
package josf.ai.gpt;

import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlStripper 
{
	private HtmlStripper () { }
	
    private static final Set<String> INTERACTIVE_TAGS = Set.of(
        "form", "fieldset", "input", "select", "option", "optgroup",
        "textarea", "button", "datalist", "output", "legend", "dialog"
    );

    private static final Set<String> TEXT_TAGS = Set.of(
        "label", "span", "p", "li", "ul", "ol",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "th", "td", "caption",
        "a", "strong", "em", "b", "i", "small", "abbr", "time",
        "code", "pre"
    );

    private static final Set<String> REMOVE_ENTIRELY = Set.of(
        "script", "style", "noscript", "svg", "img", "picture", "video",
        "audio", "source", "track", "canvas", "map", "meta", "link", "head",
        "br", "hr", "wbr", "iframe", "object", "embed", "template", "slot"
    );
    
    private static final Set<String> ATTR_WHITELIST = Set.of(
        "id", "name", "type", "class", "placeholder", "for", "value",
        "required", "disabled", "checked", "selected", "readonly",
        "min", "max", "minlength", "maxlength", "pattern",
        "multiple", "accept", "autocomplete", "href",
        "role", "aria-label", "aria-modal",
        // paramètres utiles et non bloquants
        "title", "alt", "tabindex",
        // état d'ouverture des dialog
        "open"
    );
    
    /**
     * Only the attribute name matters, so an element with role or id of any value is kept; onclick
     * makes an element qualify here, but applyWhitelist then removes onclick because it is not
     * whitelisted.
     */
    private static final Set<String> NAMING_ATTRS = Set.of(
            "id", "role", "aria-label", "aria-modal", "tabindex", "onclick"
    );
    
    private static final Set<String> ICON_TAGS = Set.of("svg", "img");
    
    /**
     * The class*= parts match substrings, so a class such as "modal-footer" also counts as a
     * dialog.
     */
    public static final String DIALOGS = 
            "dialog, [role=dialog], [role=alertdialog], [aria-modal=true], "
            + "[class*=modal], [class*=dialog], [class*=popup], "
            + "[class*=overlay], [class*=lightbox]";
    
    private static final Set<String> LANDMARK_TAGS = Set.of(
            "header", "nav", "main", "footer", "aside"
    );
    
    private static final Set<String> CLICKABLE_ROLES = Set.of(
            "button", "link", "menuitem", "tab", "checkbox", 
            "radio", "switch", "option"
    );
    
    public static String strip (String html)
    {
    	// Element.html() gives the inner HTML, so the result holds the stripped body content
    	// without the body tag or the head.
    	return HtmlStripper.strip(Jsoup.parse(html)).html();
    }
    
       
    public static Element strip (Document doc) 
    {
    	HtmlStripper.removeComments(doc.body());
        // en partant du body et en prenant une copie de la liste des enfants
        // car le strip de chaque enfant risque le modifier le DOM (cas des unwrap)
        Element body = doc.body();      
        for(Element child : new Elements(body.children())) 
            HtmlStripper.processNode(child);       
        return body;
    }

    private static void removeComments(Node node) 
    {
        // Parcours récursif manuel sans sortir du framework
        for (int i = node.childNodeSize() - 1; i >= 0; i--) 
        {
            // Walking backwards means removing the comment at index i does not shift the indexes
            // still to be visited.
            Node child = node.childNode(i);
            if (child instanceof Comment)
                child.remove();
            else
            	HtmlStripper.removeComments(child);
        }
    }


    private static void processNode(Element element) 
    {
        String tag = element.tagName().toLowerCase();

        // 1. Icônes cliquables → contenu vidé, attributs filtrés
        if (HtmlStripper.ICON_TAGS.contains(tag) 
        		&& HtmlStripper.insideClickable(element)) 
        {
            // svg and img also belong to REMOVE_ENTIRELY, so this check must run first; otherwise
            // an icon inside a button would be deleted instead of being kept as an empty tag that
            // still carries whitelisted attributes such as alt, title or aria-label.
            element.empty();
            HtmlStripper.applyWhitelist(element);
            return;
        }

        // 2. Suppression complète des balises inutiles
        if (HtmlStripper.REMOVE_ENTIRELY.contains(tag)) 
        {
            element.remove();
            return;
        }

        // recursivité
        for(Element child : new Elements(element.children())) 
        {
        	// Children are handled before the element decides its own fate, and a copy of the list
        	// is iterated because a child's remove or unwrap changes the live children list.
        	HtmlStripper.processNode(child);
        }

        if (HtmlStripper.INTERACTIVE_TAGS.contains(tag)) 
        {
        	HtmlStripper.applyWhitelist(element);
        } 
        else if (HtmlStripper.TEXT_TAGS.contains(tag)) 
        {
        	HtmlStripper.applyWhitelist(element);
        } 
        else if (HtmlStripper.LANDMARK_TAGS.contains(tag)
             || element.is(HtmlStripper.DIALOGS)
             || HtmlStripper.namesItself(element)) 
        {
            HtmlStripper.applyWhitelist(element);
        }
        else 
        {
            // Any other element, such as a plain div, stays but loses all attributes if it holds
            // non-blank direct text; otherwise it is unwrapped, so <div
            // class="x"><span>a</span></div> becomes <span>a</span>.
            if(HtmlStripper.hasOwnText(element))
                element.clearAttributes();
            else
                element.unwrap();
        }
    }
    
    private static boolean namesItself(Element element) 
    {
        return element.attributes().asList().stream()
                .map(a -> a.getKey().toLowerCase())
                .anyMatch(NAMING_ATTRS::contains);
    }

    private static boolean insideClickable(Element element) 
    {
        // parents() runs up to the root, so any ancestor counts, not only the direct parent; a
        // missing role attribute yields an empty string, which matches no clickable role.
        for(Element parent : element.parents()) 
        {
            String tag = parent.tagName().toLowerCase();
            if (tag.equals("a") || tag.equals("button") 
                || parent.hasAttr("onclick")
                || CLICKABLE_ROLES.contains(parent.attr("role").toLowerCase())) 
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Attribute names are compared in lower case; a name is kept if it is whitelisted or starts
     * with "data-", so style is dropped while data-testid stays.
     */
    private static void applyWhitelist(Element element) 
    {
    	// snapshot obligatoire pour éviter une exception en supprimant 
    	// un attribut dans la collection dans laquelle on est en train d'itérer
        element.attributes().asList().stream()
                .map(Attribute::getKey)
                .filter(key -> !ATTR_WHITELIST.contains(key.toLowerCase())
                            && !key.toLowerCase().startsWith("data-"))
                .toList()
                .forEach(element::removeAttr);
    }

    private static boolean hasOwnText(Element element) 
    {
        // Only direct text nodes count, so <div> <span>Hi</span></div> returns false because its
        // only text node is whitespace.
        for(Node child : element.childNodes()) {
            if(child instanceof TextNode textNode 
            		&& !textNode.text().isBlank())
                return true;
        }
        return false;
    }
}
