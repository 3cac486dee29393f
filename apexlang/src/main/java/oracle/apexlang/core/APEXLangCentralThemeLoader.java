package oracle.apexlang.core;

import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;

/**
 * Compiles each central theme application shipped with the compiler and keeps its compiler
 * context, keyed by the application's folder name (its app id).
 */
public class APEXLangCentralThemeLoader {
    private final Map<String, APEXLangCompilerContext> centralThemes = new HashMap<>();

    public APEXLangCentralThemeLoader(APEXLangCompiler compiler, Map<String, Map<String, APEXAppFile>> centralThemeApps) {
        for (Map.Entry<String, Map<String, APEXAppFile>> app : centralThemeApps.entrySet()) {
            APEXLangCompilerContext context = compiler.getCompilerContext(app.getValue());
            compiler.compile(app.getValue(), null, context);
            centralThemes.put(app.getKey(), context);
        }
    }

    public Map<String, APEXLangCompilerContext> getCentralThemes() {
        return centralThemes;
    }
}
