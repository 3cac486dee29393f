import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.FileLoader;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;

/** Compiles an application folder (or zip) and prints its PL/SQL script, or its errors with file and line. */
public class CompileApp {
    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles(args.length > 0 ? args[0] : "app");
        APEXLangCompiler compiler = APEXLangCompiler.getInstance();
        // this compile also reads config.json into the import statement
        APEXLangCompilationResult result = compiler.compile(files, compiler.getCompilerContext(files));
        if (result.getErrors().length > 0) {
            for (APEXLangSyntaxError error : result.getErrors()) {
                System.err.println(error.getFilename() + ":" + error.getLine() + ":" + error.getColumn() + ": " + error.getMsg());
            }
            System.exit(1);
        }
        System.out.print(result.getPlsqlOutput());
    }
}
