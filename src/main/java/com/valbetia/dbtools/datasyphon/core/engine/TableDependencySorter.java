/*
 * Orders tables for insertion so that a table referenced by a foreign key comes before the tables
 * that reference it. The references are the values of each table's foreign key map, bare table
 * names matched without regard to case; references to tables outside the list and to the table
 * itself are ignored. Tables that do not depend on each other keep their input order. Tables that
 * reference each other in a cycle are kept together in their input order, after the tables they
 * all depend on and before the tables that depend on them. The result holds the same instances in
 * a new list; the input list is left unchanged.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public final class TableDependencySorter {

    private TableDependencySorter() {
    }

    /**
     * Returns the tables with parents first. Each group of tables that reference each other in a
     * cycle counts as one unit placed at its earliest member's position; among the units whose
     * parents are all placed, the one that comes earliest in the input goes next.
     */
    public static List<TableMetadata> sortForInsert(List<TableMetadata> tables) {
        if (tables == null || tables.isEmpty()) {
            return new ArrayList<>();
        }
        int n = tables.size();
        Map<String, List<Integer>> indexByName = new HashMap<>();
        for (int i = 0; i < n; i++) {
            indexByName.computeIfAbsent(key(tables.get(i).getTableName()), k -> new ArrayList<>()).add(i);
        }
        List<TreeSet<Integer>> parents = new ArrayList<>();
        for (int c = 0; c < n; c++) {
            TreeSet<Integer> ps = new TreeSet<>();
            TableMetadata table = tables.get(c);
            if (table.getForeignKeyReferences() != null) {
                for (String ref : table.getForeignKeyReferences().values()) {
                    for (int p : indexByName.getOrDefault(key(ref), List.of())) {
                        if (p != c) ps.add(p);
                    }
                }
            }
            parents.add(ps);
        }

        // Groups of tables in a cycle; group[i] is the group of table i, groups being numbered in
        // the order they are found, and leader[g] is the smallest table index in group g.
        int[] group = cycleGroups(parents);
        int[] leader = new int[n];
        Arrays.fill(leader, Integer.MAX_VALUE);
        for (int i = 0; i < n; i++) {
            leader[group[i]] = Math.min(leader[group[i]], i);
        }

        // Kahn's algorithm over the groups, taking the free group with the earliest leader first.
        List<TreeSet<Integer>> childGroups = new ArrayList<>();
        for (int i = 0; i < n; i++) childGroups.add(new TreeSet<>());
        int[] pending = new int[n];
        for (int c = 0; c < n; c++) {
            for (int p : parents.get(c)) {
                if (group[p] != group[c] && childGroups.get(group[p]).add(group[c])) {
                    pending[group[c]]++;
                }
            }
        }
        List<List<Integer>> members = new ArrayList<>();
        for (int i = 0; i < n; i++) members.add(new ArrayList<>());
        for (int i = 0; i < n; i++) members.get(group[i]).add(i);

        TreeSet<int[]> ready = new TreeSet<>((x, y) -> Integer.compare(x[0], y[0]));
        for (int g = 0; g < n; g++) {
            if (!members.get(g).isEmpty() && pending[g] == 0) ready.add(new int[]{leader[g], g});
        }
        List<TableMetadata> sorted = new ArrayList<>(n);
        while (!ready.isEmpty()) {
            int g = ready.pollFirst()[1];
            for (int i : members.get(g)) {
                sorted.add(tables.get(i));
            }
            for (int child : childGroups.get(g)) {
                if (--pending[child] == 0) ready.add(new int[]{leader[child], child});
            }
        }
        return sorted;
    }

    /**
     * Tarjan's strongly connected components, iterative so long chains do not overflow the stack.
     * Returns for each table the id of its component.
     */
    private static int[] cycleGroups(List<TreeSet<Integer>> edgeSets) {
        int n = edgeSets.size();
        int[][] edges = new int[n][];
        for (int i = 0; i < n; i++) {
            edges[i] = edgeSets.get(i).stream().mapToInt(Integer::intValue).toArray();
        }
        int[] index = new int[n];
        int[] low = new int[n];
        int[] group = new int[n];
        boolean[] onStack = new boolean[n];
        Arrays.fill(index, -1);
        Deque<Integer> stack = new ArrayDeque<>();
        int counter = 0;
        int groups = 0;
        for (int start = 0; start < n; start++) {
            if (index[start] >= 0) continue;
            Deque<int[]> work = new ArrayDeque<>();
            work.push(new int[]{start, 0});
            while (!work.isEmpty()) {
                int[] frame = work.peek();
                int v = frame[0];
                if (frame[1] == 0 && index[v] < 0) {
                    index[v] = low[v] = counter++;
                    stack.push(v);
                    onStack[v] = true;
                }
                if (frame[1] < edges[v].length) {
                    int w = edges[v][frame[1]++];
                    if (index[w] < 0) {
                        work.push(new int[]{w, 0});
                    } else if (onStack[w]) {
                        low[v] = Math.min(low[v], index[w]);
                    }
                    continue;
                }
                work.pop();
                if (!work.isEmpty()) {
                    int parent = work.peek()[0];
                    low[parent] = Math.min(low[parent], low[v]);
                }
                if (low[v] == index[v]) {
                    int w;
                    do {
                        w = stack.pop();
                        onStack[w] = false;
                        group[w] = groups;
                    } while (w != v);
                    groups++;
                }
            }
        }
        return group;
    }

    private static String key(String name) {
        return name == null ? "" : name.toUpperCase(Locale.ROOT);
    }
}
