/*
 * Checks that the cycle detector reports the first cycle of a directed Guava graph as a closed
 * path, and finds none in an acyclic graph. It also checks that the account relation tester links
 * rules only from one layer to the next: precursor to current, and current to successor.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RuleGraphTest {

    @Test
    void firstCycleRepeatsItsStart() {
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(true).build();
        graph.putEdge("A", "B");
        graph.putEdge("B", "C");
        graph.putEdge("C", "A");
        // The path comes back closed, with its start repeated at the end: A→B→C→A gives four
        // entries for three nodes.
        assertEquals(List.of("A", "B", "C", "A"), new GraphCycleDetector<>(graph).findFirstCycle().get());

        // Guava graphs reject self-loop edges unless allowsSelfLoops(true) is set, so the A→A case
        // needs this builder setting.
        MutableGraph<String> loop = GraphBuilder.directed().allowsSelfLoops(true).build();
        loop.putEdge("A", "A");
        // A self-loop is a cycle of one node, reported as the two-entry path [A, A].
        assertEquals(List.of("A", "A"), new GraphCycleDetector<>(loop).findFirstCycle().get());

        // C is reached both directly and through B, so there are two paths to one node but no
        // cycle; the result must be empty.
        MutableGraph<String> dag = GraphBuilder.directed().build();
        dag.putEdge("A", "B");
        dag.putEdge("A", "C");
        dag.putEdge("B", "C");
        assertFalse(new GraphCycleDetector<>(dag).findFirstCycle().isPresent());
    }

    @Test
    void relationOnlyBetweenNeighbouringLayers() {
        AccountRelationTester tester = new AccountRelationTester(true);
        tester.addPrecursor(1L);
        tester.setCurrentRule(Set.of(2L));
        tester.addSuccessor(3L);
        // Precursor 1 leads to current rule 2, and 2 leads to successor 3, so both of these direct
        // steps hold.
        assertTrue(tester.testRelation(1L, 2L));
        assertTrue(tester.testRelation(2L, 3L));
        // A relation that skips the current layer (1→3) or runs backwards (2→1) is rejected.
        assertFalse(tester.testRelation(1L, 3L));
        assertFalse(tester.testRelation(2L, 1L));
    }
}
