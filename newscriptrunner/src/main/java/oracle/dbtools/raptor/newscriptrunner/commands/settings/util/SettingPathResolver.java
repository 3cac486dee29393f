package oracle.dbtools.raptor.newscriptrunner.commands.settings.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

/**
 * A resolver that maps setting paths back and forth between:
 * - alias SettingPath instances (from Ns, ns+opt, global+opt, etc.)
 * - canonical SettingPath (ns + preferred option name)
 *
 * It is built from a Settings object and does not depend on completers.
 */
public final class SettingPathResolver {

    /**
     * Keys are lowercased with Locale.ROOT. When two namespaces share a token, the one listed
     * first by Settings keeps it.
     */
    private final Map<String, NameSpace> namespaceByToken;
    /**
     * Per-namespace option tokens, lowercased the same way. When two options share a token, the
     * first one wins.
     */
    private final Map<NameSpace, Map<String, Option<?>>> optionsByToken;

    /**
     * Alias paths keep the case of the names and synonyms they came from, so this map and the next
     * match only exact spellings.
     */
    private final Map<SettingPath, Set<SettingPath>> canonicalToAliases;
    private final Map<SettingPath, SettingPath> aliasToCanonical;

    private SettingPathResolver(Map<String, NameSpace> namespaceByToken,
            Map<NameSpace, Map<String, Option<?>>> optionsByToken,
            Map<SettingPath, Set<SettingPath>> canonicalToAliases,
            Map<SettingPath, SettingPath> aliasToCanonical) {
        this.namespaceByToken = namespaceByToken;
        this.optionsByToken = optionsByToken;
        this.canonicalToAliases = canonicalToAliases;
        this.aliasToCanonical = aliasToCanonical;
    }

    /**
     * Build a resolver for all settings in the given {@link Settings}.
     *
     * @param settings settings collection; can not be null
     * @return resolver
     * @throws NullPointerException if {@code settings} is null
     */
    public static SettingPathResolver from(Settings settings) {
        Objects.requireNonNull(settings, "settings can not be null");

        // Insertion-ordered maps, so the putIfAbsent calls below let the earliest namespace and
        // option claim a shared token.
        Map<String, NameSpace> nsTokens = new LinkedHashMap<>();
        Map<NameSpace, Map<String, Option<?>>> optTokens = new LinkedHashMap<>();
        Map<SettingPath, Set<SettingPath>> canonToAliases = new LinkedHashMap<>();
        Map<SettingPath, SettingPath> aliasToCanon = new LinkedHashMap<>();

        for (NameSpace ns : settings.getNameSpaces()) {
            List<String> nsTokensList = new ArrayList<>();
            // The name goes before the synonyms, so each alias set starts with the name-based
            // paths.
            nsTokensList.add(ns.getName());
            nsTokensList.addAll(ns.getSynonyms().get());
            for (String t : nsTokensList) {
                // Locale.ROOT keeps the lowercasing independent of the default locale, so "I"
                // always becomes "i".
                nsTokens.putIfAbsent(t.toLowerCase(Locale.ROOT), ns);
            }

            Map<String, Option<?>> perNs = new LinkedHashMap<>();
            for (Option<?> opt : ns.getSettings().values()) {
                List<String> optTokensList = new ArrayList<>();
                optTokensList.add(opt.getName());
                optTokensList.addAll(opt.getSynonyms().get());

                for (String t : optTokensList) {
                    perNs.putIfAbsent(t.toLowerCase(Locale.ROOT), opt);
                }

                // Built the same way as the fallback at the end of canonicalOf, so both routes
                // give equal keys.
                SettingPath canonical = SettingPaths.normalize(SettingPath.of(ns.getName(), opt.getName()));

                Set<SettingPath> aliases = new LinkedHashSet<>();
                // Every namespace token is paired with every option token. Two namespace tokens
                // and three option tokens give six aliases.
                for (String nst : nsTokensList) {
                    for (String optt : optTokensList) {
                        aliases.add(SettingPath.of(nst, optt));
                    }
                }

                // Options of the global namespace may also be given alone
                if ("global".equals(ns.getName())) {
                    for (String optt : optTokensList) {
                        aliases.add(SettingPath.of(optt));
                    }
                }

                // A plain put: if two options normalize to the same canonical path, the later
                // option's aliases replace the earlier ones here.
                canonToAliases.put(canonical, Collections.unmodifiableSet(aliases));

                for (SettingPath alias : aliases) {
                    // An alias shared by two options keeps pointing at the first canonical path
                    // that produced it.
                    aliasToCanon.putIfAbsent(alias, canonical);
                }
            }

            optTokens.put(ns, Collections.unmodifiableMap(perNs));
        }

        return new SettingPathResolver(
                Collections.unmodifiableMap(nsTokens),
                Collections.unmodifiableMap(optTokens),
                Collections.unmodifiableMap(canonToAliases),
                Collections.unmodifiableMap(aliasToCanon));
    }

    /**
     * Resolve an alias (or canonical) SettingPath to its canonical SettingPath.
     *
     * @param anyPath any alias or canonical path; can not be null
     * @return canonical path if resolvable
     * @throws NullPointerException if {@code anyPath} is null
     */
    public Optional<SettingPath> canonicalOf(SettingPath anyPath) {
        Objects.requireNonNull(anyPath, "path can not be null");

        // Exact match first, which covers aliases in their declared case. The code below adds a
        // case-insensitive match.
        SettingPath direct = aliasToCanonical.get(anyPath);
        if (direct != null) {
            return Optional.of(direct);
        }

        List<String> segs = anyPath.segments();
        if (segs.isEmpty()) {
            return Optional.empty();
        }

        String first = segs.get(0).toLowerCase(Locale.ROOT);
        NameSpace ns;
        String optToken;

        // One segment is read as an option of the global namespace. With more than two segments,
        // only the first two are used.
        if (segs.size() == 1) {
            // The key is the lowercase token "global". Without that namespace, single-segment
            // paths never resolve.
            ns = namespaceByToken.getOrDefault("global", null);
            optToken = first;
        } else {
            ns = namespaceByToken.get(first);
            optToken = segs.get(1).toLowerCase(Locale.ROOT);
        }

        if (ns == null) {
            return Optional.empty();
        }

        Map<String, Option<?>> perNs = optionsByToken.get(ns);
        if (perNs == null) {
            return Optional.empty();
        }

        Option<?> opt = perNs.get(optToken);
        if (opt == null) {
            return Optional.empty();
        }

        // A path found only through lowercased tokens still yields the declared names, so it can
        // be used as a canonicalToAliases key.
        return Optional.of(SettingPaths.normalize(SettingPath.of(ns.getName(), opt.getName())));
    }

    /**
     * Get all aliases for a canonical path.
     *
     * @param canonicalPath canonical path; can not be null
     * @return set of alias setting paths (maybe empty)
     * @throws NullPointerException if {@code canonicalPath} is null
     */
    public Set<SettingPath> aliasesOf(SettingPath canonicalPath) {
        Objects.requireNonNull(canonicalPath, "canonicalPath can not be null");

        // Canonical paths are keys here. Any other path is first resolved, so an alias also
        // returns its option's full alias set.
        Set<SettingPath> aliases = canonicalToAliases.get(canonicalPath);
        if (aliases != null) {
            return aliases;
        }

        Optional<SettingPath> resolved = canonicalOf(canonicalPath);
        if (resolved.isEmpty()) {
            return Set.of();
        }
        return canonicalToAliases.getOrDefault(resolved.get(), Set.of());
    }

    /**
     * Convenience: get the alias paths as strings using {@link SettingPath#fullPath()}.
     *
     * @param canonicalPath canonical path; can not be null
     * @return alias values
     * @throws NullPointerException if {@code canonicalPath} is null
     */
    public Set<String> aliasStringsOf(SettingPath canonicalPath) {
        // Collectors.toSet does not keep the alias order. Aliases with equal fullPath strings
        // collapse into one entry.
        return aliasesOf(canonicalPath).stream()
                .map(SettingPath::fullPath)
                .collect(Collectors.toSet());
    }
}
