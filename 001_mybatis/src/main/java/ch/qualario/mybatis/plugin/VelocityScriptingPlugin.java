/*
 * Rewrites each generated SQL map document by walking its XML tree from the root and converting
 * MyBatis dynamic elements into Velocity-style directives. Text elements have "#{" turned into
 * "@{". An if, set or trim element is replaced in its parent by an opening directive text, then
 * its children lifted into the parent, then an "#end" text. Because a replacement changes the
 * parent's child list, a parent's children are rescanned until a pass makes no replacement.
 */
package ch.qualario.mybatis.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.Element;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;

public class VelocityScriptingPlugin extends PluginAdapter  {

	/**
	 * Accepts any configuration, so the plugin needs no properties.
	 */
	public boolean validate(List<String> warnings) {
		return true;
	}

	@Override
	public boolean sqlMapDocumentGenerated(Document document, IntrospectedTable introspectedTable) {
		manageElement(null,document.getRootElement());
		// Returning true lets the generator go on to write the rewritten document.
		return true;
	}

	protected boolean manageElement(XmlElement parent, Element element) {
		if (element instanceof TextElement ) {
			TextElement el = (TextElement) element;
			// The new text takes the old one's index so element order is kept; text elements
			// return false, so rescans just reapply the idempotent "#{" to "@{" swap.
			int index = parent.getElements().indexOf(element);
			parent.getElements().remove(index);
			parent.getElements().add(index, new TextElement(el.getContent().replaceAll("#\\{","@\\{")));
		} else if (element instanceof XmlElement ) {
			XmlElement xmlEl = (XmlElement) element;
			boolean replaceOccurs = false;
			// Element names match without regard to case; returning true tells the caller its
			// child list changed.
			if (xmlEl.getName().toUpperCase().equals("IF")) {
				// A test of "id != null" becomes "#ifnotnull($_parameter.id)".
				doReplacement(parent, xmlEl, "#ifnotnull("+getPrependAttributeValue(xmlEl, "test")+ ")");
				return true;
			} else if (xmlEl.getName().toUpperCase().equals("SET")) {
				doReplacement(parent, xmlEl, "#mset()");
				return true;
			} else if (xmlEl.getName().toUpperCase().equals("TRIM")) {
				String prefix = getAttributeValue(xmlEl, "prefix");
				String prefixOverrides = getAttributeValue(xmlEl, "prefixOverrides");
				String suffix = getAttributeValue(xmlEl, "suffix");
				String suffixOverrides = getAttributeValue(xmlEl, "suffixOverrides");
				String replacement = "#trim(";
				// prefix "(", suffix ")" and suffixOverrides "," give #trim("(" "" ")" ","); an
				// absent attribute becomes "".
				replacement+=(prefix==null?"\"\"":("\""+prefix+"\""))+ " ";
				replacement+=(prefixOverrides==null?"\"\"":("\""+prefixOverrides+"\""))+ " ";
				replacement+=(suffix==null?"\"\"":("\""+suffix+"\""))+ " ";
				replacement+=(suffixOverrides==null?"\"\"":("\""+suffixOverrides+"\""));
				replacement += ")";
				doReplacement(parent, xmlEl, replacement);
				return true;
			}
			// Children are rescanned after every replacement, since the child list changes
			boolean redoParent = true;
			while (redoParent) {
				redoParent = false;
				replaceOccurs = false;
				// Iterating a copy lets the nested calls change the live list; lifted children are
				// missing from the copy and are handled in the next pass.
				List<Element> childElements = new ArrayList<Element>(xmlEl.getElements());
				for (Element childElement: childElements) {
					// The || short-circuits, so after one replacement the rest of this pass is
					// skipped and the next pass covers it.
					replaceOccurs = replaceOccurs || manageElement(xmlEl, childElement);
				}
				redoParent = replaceOccurs;
			}
		} 
		return false;
	}


	/**
	 * Parent [A, if(x, y), B] becomes [A, "#ifnotnull(...)", x, y, "#end", B]; currentElement must
	 * be in parentElement's list.
	 */
	protected void doReplacement(XmlElement parentElement, XmlElement currentElement, String velocityReplacement) {
		int counter = parentElement.getElements().indexOf(currentElement);
		parentElement.getElements().remove(counter);
		parentElement.getElements().add(counter, new TextElement(velocityReplacement));
		counter++;
		for (int i=0; i<currentElement.getElements().size(); i++) {
			parentElement.getElements().add(counter, currentElement.getElements().get(i));
			counter++;
		}
		parentElement.getElements().add(counter, new TextElement("#end"));
	}

	protected String getPrependAttributeValue(XmlElement element, String attributeName) {
		return prependValue(getAttributeValue(element, attributeName));
	}

	protected String getAttributeValue(XmlElement element, String attributeName) {
		// The attribute name matches without regard to case; null is returned when none matches.
		Optional<Attribute> attribute = element.getAttributes().stream().filter(attr -> attr.getName().toUpperCase().equals(attributeName.toUpperCase())).findAny();
		if (attribute.isPresent()) {
			return attribute.get().getValue();
		}
		return null;
	}

	/**
	 * Puts "$_parameter." before each name: a letter starts it, and letters, digits, "_" and "."
	 * continue it, so "record.id" stays one name. A name that starts with "_", such as _parameter,
	 * is a context variable and only gets "$". Example: "id != null" gives "$_parameter.id !=
	 * $_parameter.null", and the cleanup below leaves "$_parameter.id". Returns null for null.
	 */
	protected String prependValue(String value) {
		if (value == null) {
			return null;
		}
		String prepend = "";
		boolean alreadyIn = false;
		for (char car : value.toCharArray()) {
			// Digits and dots only continue a name already started, so the "2" in "x > 2" gets no
			// prefix.
			if (Character.isAlphabetic(car) || car == '_' || (alreadyIn && (car == '.' || Character.isDigit(car)))) {
				if (!alreadyIn) {
					prepend+= car == '_' ? "$" : "$_parameter.";
					alreadyIn = true;
				}
			} else {
				alreadyIn = false;
			}
			prepend += car;
		}		
		// Only this exact spacing is matched, so "id!=null" would keep its "$_parameter.null".
		prepend = prepend.replaceAll(" != \\$_parameter\\.null", "");
		return prepend;
	}
}
