/*
 * Decides whether two build item diffs match on content alone. They match when MD5 and SHA-1 are
 * equal with case-sensitive comparison and their scope sets hold the same elements. Ids, type,
 * repository path and the internal-dependency flag are ignored.
 */
package com.jalrenor.build.model.diff;

import com.google.common.base.Equivalence;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Strings;

/**
 * Equivalence between Items.
 *
 */
public class BuildEquivalence extends Equivalence<BuildItemDiff> {

    @Override
    protected boolean doEquivalent(BuildItemDiff a, BuildItemDiff b) {
        return Strings.CS.equals(a.getMd5(), b.getMd5())
                && Strings.CS.equals(a.getSha1(), b.getSha1())
                && isScopeEquals(a.getScopes(), b.getScopes());
    }

    @Override
    protected int doHash(BuildItemDiff item) {
        return item.hashCode();
    }

    /**
     * A null set matches only another null set, so null against an empty set is not a match;
     * non-null sets are copied into HashSets and compared by element.
     */
    private boolean isScopeEquals(Set<String> a, Set<String> b) {
        if (a == null && b == null) {
            return true;
        } else if (a != null && b != null) {
            return new HashSet<>(a).equals(new HashSet<>(b));
        }
        return false;
    }
}
