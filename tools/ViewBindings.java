/*
 * Reads every .xml file in the layout folder given first, walks each layout's element tree to
 * gather the views that carry an android id, and writes one Java source per layout into the
 * package's folder under the output folder. main parses a layout, collect fills a list of string
 * records in document order, and source turns that list plus the root's type into the class text.
 * These records are all that passes between collect and source. The generated class finds each
 * view once in its constructor, so bind is its single way in and both inflate overloads end in it.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates the view binding classes from the layouts, as the Android build would: one public field
 * per view with an id (the id in camelCase), an {@code <include>} with an id as the included
 * layout's binding, and {@code inflate}, {@code bind}, {@code getRoot}.
 * Usage: java ViewBindings.java <res/layout dir> <output dir>
 */
public class ViewBindings {
    static final String PKG = "org.dravenex.szmjtv.databinding";
    static final String R = "org.t401.szmjtv.R";
    static final String NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        // The package's dotted name becomes nested folders under the output folder.
        File out = new File(args[1], PKG.replace('.', '/'));
        out.mkdirs();
        for (File layout : new File(args[0]).listFiles((d, n) -> n.endsWith(".xml"))) {
            // The file name without its extension names the class, e.g. "activity_main.xml" gives
            // "activity_main" and then "ActivityMainBinding".
            String name = layout.getName().replace(".xml", "");
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // collect looks up android:id by namespace URI through getAttributeNS, which needs a
            // namespace-aware parser.
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(layout).getDocumentElement();
            List<String[]> fields = new ArrayList<>();
            // true here keeps the root's own id out of the fields, since the root is reached
            // through getRoot instead.
            collect(root, fields, true);
            String cls = camel(name, true) + "Binding";
            Files.write(new File(out, cls + ".java").toPath(),
                    source(cls, name, type(root), fields).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds {type, field, id, isInclude} for each view with an id, not descending into includes. */
    static void collect(Element e, List<String[]> fields, boolean isRoot) {
        String id = e.getAttributeNS(NS, "id");
        boolean include = e.getTagName().equals("include");
        // getAttributeNS gives an empty string when the attribute is absent, so views without an
        // id add no field.
        if (!id.isEmpty() && !isRoot) {
            // The name after the first slash, so "@+id/play_button" becomes "play_button" and the
            // field "playButton".
            String idName = id.substring(id.indexOf('/') + 1);
            // The include's layout attribute names the binding type, e.g. "@layout/item_row" gives
            // "ItemRowBinding".
            String type = include ? camel(e.getAttribute("layout").replace("@layout/", ""), true) + "Binding" : type(e);
            fields.add(new String[]{type, camel(idName, false), idName, include ? "1" : ""});
        }
        // An include's subtree is not walked; its views are reached through the included layout's
        // own binding.
        if (include) return;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) collect((Element) n, fields, false);
        }
    }

    static String type(Element e) {
        String tag = e.getTagName();
        // For a <view> element the class attribute gives the type instead of the tag.
        if (tag.equals("view")) tag = e.getAttribute("class");
        // A dotted tag is taken as a full class name as it stands.
        if (tag.contains(".")) return tag;
        switch (tag) {
            // Bare tags other than these get android.widget, e.g. "TextView" gives
            // "android.widget.TextView".
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + tag;
        }
    }

    static String camel(String s, boolean upper) {
        StringBuilder b = new StringBuilder();
        boolean up = upper;
        for (char c : s.toCharArray()) {
            // Each underscore is dropped and the next character upper-cased, so "item_row" gives
            // "ItemRow" with upper true and "itemRow" without; a run of underscores acts as one,
            // and other characters are kept as they are.
            if (c == '_') { up = true; continue; }
            b.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return b.toString();
    }

    static String source(String cls, String layout, String rootType, List<String[]> fields) {
        StringBuilder s = new StringBuilder("// Generated from res/layout/" + layout + ".xml by tools/ViewBindings.java\n");
        s.append("package ").append(PKG).append(";\n\n");
        s.append("public final class ").append(cls).append(" {\n");
        s.append("    private final ").append(rootType).append(" rootView;\n");
        for (String[] f : fields) s.append("    public final ").append(f[0]).append(' ').append(f[1]).append(";\n");
        s.append("\n    private ").append(cls).append("(android.view.View root) {\n");
        s.append("        rootView = (").append(rootType).append(") root;\n");
        for (String[] f : fields) {
            String find = "root.findViewById(" + R + ".id." + f[2] + ")";
            s.append("        ").append(f[1]).append(" = ")
                    .append(f[3].isEmpty() ? "(" + f[0] + ") " + find : f[0] + ".bind(" + find + ")").append(";\n");
        }
        s.append("    }\n\n");
        s.append("    public ").append(rootType).append(" getRoot() {\n        return rootView;\n    }\n\n");
        s.append("    public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater) {\n")
                .append("        return inflate(inflater, null, false);\n    }\n\n");
        s.append("    public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater, ")
                .append("android.view.ViewGroup parent, boolean attachToParent) {\n")
                .append("        android.view.View root = inflater.inflate(").append(R).append(".layout.").append(layout)
                .append(", parent, false);\n")
                .append("        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n");
        s.append("    public static ").append(cls).append(" bind(android.view.View root) {\n")
                .append("        return new ").append(cls).append("(root);\n    }\n}\n");
        return s.toString();
    }
}
