/*
 * Finds one directed cycle in a Guava Graph, or returns empty when the graph is acyclic.
 * findFirstCycle starts dfsFindCycle from each node not yet visited, sharing the visited, onStack
 * and edgeTo collections across all starts. dfsFindCycle records the parent of each child in
 * edgeTo and stops at the first edge to a node still on the recursion stack. reconstructCycle then
 * walks edgeTo backwards from that node to rebuild the loop, and recursion depth grows with the
 * longest path explored.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 图环路检查器
 * 算法思想：
 * 1.使用深度优先遍历，递归的查找是否有环路
 * 2.为防止重复遍历节点
 * 		visited:已经遍历过的节点；
 * 		onStack:正在递归栈中的节点，用于成环判断
 */
public class GraphCycleDetector<N> {

	private final Graph<N> graph;

	public GraphCycleDetector(Graph<N> graph){
		this.graph = graph;
	}

	/**
	 * 在图中查找第一个遍历到的环路
	 * @return 环路节点列表，首尾为同一节点
	 */
	public Optional<List<N>> findFirstCycle(){
		Set<N> nodes = graph.nodes();
		int initSize = nodes.size();
		Set<N> visited = Sets.newHashSetWithExpectedSize(initSize);
		Set<N> onStack = Sets.newHashSetWithExpectedSize(initSize);

		Map<N,N> edgeTo = Maps.newHashMapWithExpectedSize(initSize);

		for (N node : nodes) {
			if(!visited.contains(node)){
				Optional<List<N>> hasCycle = dfsFindCycle(node, visited,onStack ,edgeTo);
				if(hasCycle.isPresent()){
					return hasCycle;
				}
			}
		}
		return Optional.empty();
	}


	private Optional<List<N>> dfsFindCycle(N node ,Set<N> visited ,Set<N> onStack,Map<N,N> edgeTo){
		visited.add(node);
		onStack.add(node);

		for (N child : graph.successors(node)) {
			// The parent link is written even for a child that has already been visited, so a back
			// edge overwrites the link on the cycle's start node, and reconstructCycle starts its
			// walk from that link.
			edgeTo.put(child, node);
			if (!visited.contains(child)) {
				Optional<List<N>> hasCycle = dfsFindCycle(child, visited,onStack,edgeTo);
				if(hasCycle.isPresent()){
					return hasCycle;
				}
			} else if(onStack.contains(child)){
				return Optional.of(reconstructCycle(child, edgeTo));
			}
		}

		// Removing the node on exit keeps onStack equal to the current path, while visited keeps
		// it from being searched again.
		onStack.remove(node);
		return Optional.empty();
	}

	/**
	 * Example: with edges A→B, B→C and C→A, edgeTo holds B→A, C→B and A→C. Walking back from A
	 * collects [A,C,B], the closing A is appended to give [A,C,B,A], and reversing yields
	 * [A,B,C,A] in edge direction.
	 */
	private List<N> reconstructCycle(N cycleStart , Map<N,N> edgeTo){
		List<N> cycle = Lists.newArrayListWithExpectedSize(16);
		N node = edgeTo.get(cycleStart);
		cycle.add(cycleStart);
		while(!node.equals(cycleStart)){
			cycle.add(node);
			node = edgeTo.get(node);
		}
		cycle.add(cycleStart);
		Collections.reverse(cycle);
		return cycle;
	}
}
