package de.lanteno.mediatool.filter;

import com.google.common.html.HtmlEscapers;

/**
 * Builds the tooltip of a browse item: its name, then its modified date and size, as HTML lines.
 */
public final class TooltipFormatter {

    private TooltipFormatter() {
    }

    public static StringBuilder format(ViewItem item) {
        StringBuilder b = new StringBuilder("<html><b>");
        b.append(HtmlEscapers.htmlEscaper().escape(item.getName())).append("</b>");
        b.append("<br>").append(HtmlEscapers.htmlEscaper().escape(item.getModifiedDateText()));
        b.append("<br>").append(HtmlEscapers.htmlEscaper().escape(item.getSizeText()));
        return b.append("</html>");
    }
}
