/*
 * Renders a ComparisonResult into a Writer through a Thymeleaf template loaded from the classpath,
 * with the result available to the template as "comparisonResult" and formatted for the given
 * locale.
 */
package de.lanteno.media.components.comparison;

import de.lanteno.content.ChannelSource;
import de.lanteno.file.FileHelper;

import java.io.Writer;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

public class ComparisonReport
{
    /**
     * A new engine and resolver are created for every call, so nothing is shared between
     * renderings.
     */
    public static void write(ComparisonResult result,
        Locale locale,
        Writer writer)
    {
        TemplateEngine templateEngine = engine();

        // The template is loaded from the classpath, next to this class, e.g.
        // "de/lanteno/media/components/comparison/media-comparison-report.html".
        String pn = templatePath("media-comparison-report.html");

        Map<String, Object> variables = Collections.singletonMap("comparisonResult", result);
        Context context = new Context(locale, variables);

        templateEngine.process(pn, context, writer);
    }

    private static TemplateEngine engine()
    {
        TemplateEngine templateEngine = new TemplateEngine();
        templateEngine.addTemplateResolver(new ClassLoaderTemplateResolver());
        return templateEngine;
    }

    /**
     * Turns the package name into a resource path by replacing dots with slashes and appending the
     * file name.
     */
    private static String templatePath(final String path)
    {
        Package pkg = ComparisonReport.class.getPackage();
        return pkg.getName().replace('.', '/') + '/' + path;
    }

    private static String fileName(ChannelSource f)
    {
        return FileHelper.contentToFile(f).getName();
    }

}
