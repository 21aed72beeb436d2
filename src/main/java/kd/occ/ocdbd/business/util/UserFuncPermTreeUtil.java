/*
 * Keeps a second TreeView of assigned function permissions in step with selections made in a full
 * permission tree, one level each for cloud, app, entity and permission item. Four maps (children
 * by parent id, parent by child id, display names and sort sequences) hold the assigned state; the
 * constructor reads them from the page cache and every public mutator writes them back through
 * updateCache. Adding sorts the selected nodes by level, filters the permission records that
 * match, merges them into the maps with queryDataBySQL, then rebuilds the visible branches with
 * addRightTreeNode. Removing prunes subtrees from the maps and the view, and once initListener has
 * run, expanding a node loads its children from the maps.
 */
package kd.occ.ocdbd.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 类功能描述：功能权限树管理工具
 * 
 * 基础结构为树结构,选中的树结构 为平面结构
 */

public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

	/**
	 * The assigned tree that this class edits; every add, delete and expand goes to this view.
	 */
	private TreeView funcPermTreeView = null;
	/**
	 * The full permission tree whose checked nodes addFuncPermNode and addRightTreeNode read.
	 */
	private TreeView allFuncPermTreeView = null;
	/**
	 * Parent node id to list of child node ids, from root#FIRST down to entity ids whose lists
	 * hold permission item ids; this is the source for lazy expansion and for getCurPermData.
	 */
	private Map<String, List<String>> nodeMap = null;
	/**
	 * Child node id to parent node id, used to walk upward from an entity or app to its cloud and
	 * to find the cloud ids that hang directly under root#FIRST.
	 */
	private Map<String, String> parentMap = null;
	/**
	 * Node id to display text, filled from the record name columns while merging records.
	 */
	private Map<String, String> nodeIdAndNameMap = null;
	/**
	 * Node id to sequence kept as a string; the sorting helpers parse it with Integer.valueOf, so
	 * every id they sort needs a numeric entry here.
	 */
	private Map<String, String> nodeIdAndSeqMap = null;
	/**
	 * Page cache keys under which updateCache stores each map as JSON and the constructor reads it
	 * back.
	 */
	public static final String PGCACHE_NODEMAP = "nodeMap";
	public static final String PGCACHE_PARENTMAP = "parentMap";
	public static final String PGCACHE_NODEIDANDNAMEMAP = "nodeIdAndNameMap";
	public static final String PGCACHE_NODEIDANDSEQMAP = "nodeIdAndSeqMap";

	/**
	 * Wraps the page cache of the full tree's view; it holds the serialized maps and the
	 * search-mode flags.
	 */
	private PermPageCacheUtil permPageCacheUtil = null;
	
	/**
	 * Localized label used as the text of the root node in the assigned tree.
	 */
	public static String getNAME_ASSIGNED(){
	    return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", "occ-ocdbd-business", new Object[0]);
	}

	/**
	 * Needs the page cache service of the full tree's view, because every map is loaded from that
	 * cache at construction time.
	 */
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView funcPermTreeView) {
		this.allFuncPermTreeView = allFuncPermTreeView;
		this.funcPermTreeView = funcPermTreeView;
		
        // 从缓存获取
		IPageCache pageCache = allFuncPermTreeView.getView().getService(IPageCache.class);
		this.permPageCacheUtil = new PermPageCacheUtil(pageCache);
		// A missing cache entry gives an empty map, so a new page starts with an empty assigned
		// tree.
		this.nodeMap = getTreeCacheNodeMap(permPageCacheUtil, PGCACHE_NODEMAP);
		this.parentMap = getTreeCacheParentMap(permPageCacheUtil, PGCACHE_PARENTMAP);
		//获取节点ID与名称映射
		this.nodeIdAndNameMap = getNodeIdAndNameMap();
		//获取节点ID与序号映射
		this.nodeIdAndSeqMap = getNodeIdAndSeqMap();
	}

	public Map<String, List<String>> getNodeMap() {
		return this.nodeMap;
	}

	public Map<String, String> getParentMap() {
		return this.parentMap;
	}
	
	public int getParentMapSize() {
		if(this.parentMap == null) {
			return 0;
		}else {
			return this.parentMap.size();
		}
	}	

	/**
	 * Returns an empty map when the key is absent, otherwise the JSON string from the cache parsed
	 * into a map.
	 */
	public static Map<String, String> getTreeCacheParentMap(PermPageCacheUtil pPermPageCacheUtil,String cacheKey) {

		Map<String, String> map = null;
		String mapPgKey = cacheKey;
		String parentMapString = pPermPageCacheUtil.get(mapPgKey);
		// Only null counts as absent here, unlike the two private loaders, which also treat an
		// empty string as absent.
		if (parentMapString == null) {
			map = new HashMap<>();
		} else {
			map = SerializationUtils.fromJsonString(pPermPageCacheUtil.get(mapPgKey), Map.class);
		}

		return map;
	}

	/**
	 * Same as getTreeCacheParentMap, except that the values are child id lists; the initial empty
	 * map is replaced on both branches.
	 */
	public static Map<String, List<String>> getTreeCacheNodeMap(PermPageCacheUtil pPermPageCacheUtil,String cacheKey) {

		Map<String, List<String>> map = new HashMap<>();
		String mapPgKey = cacheKey;
		String nodeMapString = pPermPageCacheUtil.get(mapPgKey);
		if (nodeMapString == null) {
			map = new HashMap<>();
		} else {
			map = SerializationUtils.fromJsonString(pPermPageCacheUtil.get(mapPgKey), Map.class);
		}

		return map;
	}
	
    //获取 节点ID与序号映射
	private Map<String, String> getNodeIdAndSeqMap() {
		// Loads the sequence map; when the cache entry is missing or empty it also stores an empty
		// map there at once, so later reads find the key.
		Map<String, String> map = null;
		String nodeIdAndSeqMap = permPageCacheUtil.get(PGCACHE_NODEIDANDSEQMAP);
		if (StringUtils.isEmpty(nodeIdAndSeqMap)) {
			map = new HashMap<>();
			permPageCacheUtil.put(PGCACHE_NODEIDANDSEQMAP, SerializationUtils.toJsonString(map));
		} else {
			map = SerializationUtils.fromJsonString(nodeIdAndSeqMap, Map.class);
		}
		return map;
	}
	
	/**
	 * Loads the name map with the same rule as the sequence map: an empty or missing entry is
	 * replaced by an empty map, which is also written back to the cache.
	 */
	private Map<String, String> getNodeIdAndNameMap() {
		Map<String, String> map = null;
		String nodeIdAndNameMap = permPageCacheUtil.get(PGCACHE_NODEIDANDNAMEMAP);
		if (StringUtils.isEmpty(nodeIdAndNameMap)) {
			map = new HashMap<>();
			permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP, SerializationUtils.toJsonString(map));
		} else {
			map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
		}
		return map;
	}
	
	/**
	 * Root of the assigned tree: empty parent id, fixed id root#FIRST, and hasChild false; every
	 * cloud node names root#FIRST as its parent.
	 */
	public static TreeNode createRootNode() {
		return new TreeNode("", "root#FIRST", getNAME_ASSIGNED(), false);
	}
	
	/**
	 * Must run before the user expands nodes in the assigned tree, or queryTreeNodeChildren never
	 * fires and children are not loaded lazily.
	 */
	public void initListener() {
		this.funcPermTreeView.addTreeNodeQueryListener(this);
	}

	//节点加入已分配树
	private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree,
			Set<String> hasDoneTreeViewEvents) {

		// A non-null tree other than the assigned tree means the expand event came from a
		// different view, so nothing is added.
		if (tvForSingleShow != null && tvForSingleShow != this.funcPermTreeView) {
			return;
		}
		
		int addNodeListSize = addNodeList.size();
		Set<String> needExpandNodeIds = new HashSet<>(addNodeListSize);
		List<TreeNode> newAddNodeList = new ArrayList<>(addNodeListSize);
		// Each node is copied before it is added, and its parent id is recorded so that parent can
		// be expanded afterwards.
		for(TreeNode addNode : addNodeList) {
			//构建一颗新的树节点
			TreeNode newAddNode = PermCommonUtil.copyNewTreeNode(addNode);
			newAddNodeList.add(newAddNode);
			needExpandNodeIds.add(newAddNode.getParentid());
		}

		int newAddNodeListCount = newAddNodeList.size();
		if (newAddNodeListCount > 0) {
			List<String> nodeIds = new ArrayList<>(newAddNodeListCount);
			for(TreeNode treeNode : newAddNodeList) {
				nodeIds.add(treeNode.getId());
			}
			
			// Existing nodes with the same ids are deleted first, so re-adding a node replaces it
			// rather than creating a duplicate.
			String delNodesEventStr = this.funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
			// The set records event strings (tree key, operation, list text), so within one batch
			// the identical delete, add or expand call runs only once.
			if(hasDoneTreeViewEvents.add(delNodesEventStr)) {
				this.funcPermTreeView.deleteNodes(nodeIds);
			}
			
			String addNodesEventStr = this.funcPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
			if(hasDoneTreeViewEvents.add(addNodesEventStr)) {
				this.funcPermTreeView.addNodes(newAddNodeList);
			}
		}

		// 展开父节点
		List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
		// Parents are sorted by level so that a cloud is expanded before its app and an app before
		// its entity, and ancestors are open before their descendants.
		needExpandNodeIdList = sortForNeedExpandNodes(needExpandNodeIdList);
		String expandEventStr = this.funcPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
		if(!hasDoneTreeViewEvents.contains(expandEventStr)) {
			for(String nodeId : needExpandNodeIdList) {
				this.funcPermTreeView.expand(nodeId);
			}
			hasDoneTreeViewEvents.add(expandEventStr);
		}
	}

	// 将云节点 应用节点 实体节点 功能权限节点加入已分配树 （默认树是平面结构）
	private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifNeedExpand,
			boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {

		// Passes straight through to addNodeToFuncTree with the same tree, list and event set.
		addNodeToFuncTree(tvForSingleShow, addNodeList, ifListLikeTree,hasDoneTreeViewEvents);
	}
	
	/**
	 * 删除已分配树 分配的节点
	 * @param selectedNodes
	 */
	public void removeFuncPermNode(List<Map<String, Object>> selectedNodes) {
		// Null or empty selection: nothing changes and the cache is not rewritten.
		if (CollectionUtils.isEmpty(selectedNodes)) {
			return;
		}

		List<String> nodeIds = new ArrayList<>(selectedNodes.size());
		List<String> entityNodeIds = new ArrayList<>();
		//标记是否包含跟节点
		boolean isContainRoot = false;
		// This reads the assigned-tree search flag, which is a different flag from the one
		// addFuncPermNode reads.
		boolean isInSearch = "true".equals(permPageCacheUtil.getIsUserFuncPermTreeSearchMode());
		// In search mode, cloud and app selections are left out of the map pruning, and an entity
		// that is the parent of a selected permission item is pruned no further than that item.
		if(isInSearch) {
			for (Map<String, Object> selectNode : selectedNodes) {
				String id = PermCommonUtil.getTreeNodeId(selectNode);
				if(PermCommonUtil.isRootNode(id)) {
					isContainRoot = true;
				}else if(PermCommonUtil.isCloudNode(id) || PermCommonUtil.isAppNode(id)){
					continue;
				}else {
					// The parent entity of a selected permission item is remembered so the second
					// loop skips pruning that whole entity.
					if(PermCommonUtil.isPermItemNode(id)) {
						String parentId = PermCommonUtil.getTreeNodeParentId(selectNode);
						entityNodeIds.add(parentId);
					}
					nodeIds.add(id);
				}				
			}
		}
		
		// Every selected id, including the skipped cloud and app ids, is still deleted from the
		// view below.
		List<String> ids = new ArrayList<>(selectedNodes.size());
		for (Map<String, Object> selectNode : selectedNodes) {
			String id = PermCommonUtil.getTreeNodeId(selectNode);
			ids.add(id);
			if(PermCommonUtil.isRootNode(id)) {
				isContainRoot = true;
			}
			
			if(isInSearch) {
				// Search mode skips the root and any cloud or app id (absent from nodeIds), plus
				// any entity whose item was selected.
				if(!nodeIds.contains(id) || entityNodeIds.contains(id)) {
					continue;
				}
			}
			
			String parentId = PermCommonUtil.getTreeNodeParentId(selectNode);		
			// Pruning the subtree first and then the node's entry in its parent's child list keeps
			// both maps consistent; a selected root id here clears everything under root#FIRST.
			if (this.nodeMap.containsKey(id)) {
				recursionDel(id, this.nodeMap, this.parentMap);
			}
			List<String> childSet = this.nodeMap.get(parentId);
			if (childSet != null) {
				childSet.remove(id);
			}
			this.parentMap.remove(id);
		}
		
		if(!ids.isEmpty()) {
			// Without the root, only the selected nodes leave the view; with the root, the view is
			// reset to a lone new root node.
			if (!isContainRoot) {
				this.funcPermTreeView.deleteNodes(ids);

			} else {
				TreeNode userTree = createRootNode();
				this.funcPermTreeView.deleteAllNodes();
				this.funcPermTreeView.addNode(userTree);
			}
			
			// 取消 选择节点
			this.funcPermTreeView.uncheckNode("root#FIRST");

		}
		
		// Saves the pruned maps back to the page cache.
		updateCache();

	}

	/**
	 * Depth first: each child's subtree is removed before the child itself, and then the node's
	 * own entries in both maps go last; a node with no child list is left untouched.
	 */
	private void recursionDel(String id, Map<String, List<String>> pNodeMap, Map<String, String> pParentMap) {
		List<String> childs = pNodeMap.get(id);
		if (childs == null) {
			return;
		}
		for (String key : childs) {
			recursionDel(key, pNodeMap, pParentMap);
			pNodeMap.remove(key);
			pParentMap.remove(key);
		}

		// 删除本身
		pNodeMap.remove(id); 
		pParentMap.remove(id);
	}

	/**
	 * 给已分配树 添加节点
	 */
	public void addFuncPermNode() {
		// Checked nodes of the full tree are split by level into the maps and lists below; the
		// root is skipped, and levels other than 1 to 4 are ignored.
		List<Map<String, Object>> selectedNodes = this.allFuncPermTreeView.getTreeState().getSelectedNodes();
		
		//应用节点（key：应用节点ID，value：父节点ID）
		Map<String,String> appInfos = new HashMap<>();
		//实体节点（key：实体节点ID，value：父节点ID）
		Map<String,String> entityInfos = new HashMap<>();
		//权限项节点（key：权限项节点ID，value：父节点ID）
		Map<String,String> permItemInfos = new HashMap<>();
		//云节点
		List<String> cloudNodeIdList = new ArrayList<>();
		//应用节点
		List<String> appNodeIdList = new ArrayList<>();
		//实体节点
		List<String> entityNodeIdList = new ArrayList<>();
		//权限项节点
		List<String> funcPermNodeIdList = new ArrayList<>();
		
		for(Map<String, Object> selectNode : selectedNodes) {
			String treeNodeId = PermCommonUtil.getTreeNodeId(selectNode);
			String parentTreeNodeId = PermCommonUtil.getTreeNodeParentId(selectNode);
			if(PermCommonUtil.isRootNode(treeNodeId)) {
				continue;
			}
			// The level comes from the node id, per the case labels: 1 cloud, 2 app, 3 entity, 4
			// permission item.
			int treeNodeLevel = PermCommonUtil.getTreeNodeLevel(treeNodeId);
			switch(treeNodeLevel) {
			case 1://云节点
				cloudNodeIdList.add(treeNodeId);
				break;
			case 2://应用节点
				appInfos.put(treeNodeId, parentTreeNodeId);
				break;
			case 3://实体节点
				entityInfos.put(treeNodeId, parentTreeNodeId);
				break;
			case 4://权限项
				permItemInfos.put(treeNodeId, parentTreeNodeId);
				break;
			}
		}
		
		/**
		 * 非搜索模式下，若父节点已选中，则不再单独添加其下级节点
		 */			
		String isSearchMode = this.permPageCacheUtil.getIsSearchMode();
		// An empty flag means normal mode, where a child is dropped if its parent is selected too,
		// since merging the parent's records already brings in the child.
		if(StringUtils.isEmpty(isSearchMode)) {
			//权限项节点处理
			Iterator<Map.Entry<String, String>> iter = permItemInfos.entrySet().iterator();  
			while(iter.hasNext()) {  
			    Map.Entry<String, String> entry = iter.next();  
			    String permitemNodeId = entry.getKey();  
			    String entityNodeId = entry.getValue(); 
			    // Example: entity E and its item P are both checked, so P is dropped and only E is
			    // queued; E's records then bring every item under E, P included.
			    if(entityInfos.containsKey(entityNodeId)) {
			    	iter.remove();  //删除下级节点
			    }else {
			    	funcPermNodeIdList.add(permitemNodeId);
			    }
			}  
			
			//实体节点处理
			Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();  
			while(iter1.hasNext()) {  
			    Map.Entry<String, String> entry = iter1.next();  
			    String entityNodeId = entry.getKey();  
			    String appNodeId = entry.getValue(); 
			    // Items were checked against entities first; entities are now checked against apps
			    // and, further down, apps against clouds.
			    if(appInfos.containsKey(appNodeId)) {
			    	iter1.remove();  //删除下级节点
			    }else {
			    	entityNodeIdList.add(entityNodeId);
			    }
			} 
			
			//应用节点
			Iterator<Map.Entry<String, String>> iter2 = appInfos.entrySet().iterator();  
			while(iter2.hasNext()) {  
				Map.Entry<String, String> entry = iter2.next();  
				String appNodeId = entry.getKey();  
				String cloudNodeId = entry.getValue(); 
				// Only apps are checked against the cloud list here, so a selected cloud and a
				// selected app of another cloud both stay queued.
				if(cloudNodeIdList.contains(cloudNodeId)) {
					iter2.remove();  //删除下级节点
				}else {
					appNodeIdList.add(appNodeId);
				}
			} 
		}else {//如果是搜索模式，则添加所有层级节点		
			// Search mode does the opposite and keeps the deepest selection, removing a parent
			// from its coarser list when a child of it is selected, so a partly shown branch does
			// not pull in every record of its parent.
			Iterator<Map.Entry<String, String>> iter = appInfos.entrySet().iterator();  
			while(iter.hasNext()) {  
				Map.Entry<String, String> entry = iter.next();  
				String appNodeId = entry.getKey();  
				String cloudNodeId = entry.getValue(); 
				appNodeIdList.add(appNodeId);
				// Example: cloud C and its app A are both checked, so C leaves cloudNodeIdList and
				// only A's records are merged.
				if(cloudNodeIdList.contains(cloudNodeId)) {
					cloudNodeIdList.remove(cloudNodeId);
				}
			}  
			
			Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();  
			while(iter1.hasNext()) {  
				Map.Entry<String, String> entry = iter1.next();  
			    String entityNodeId = entry.getKey();  
			    String appNodeId = entry.getValue(); 
			    entityNodeIdList.add(entityNodeId);
			    // An app is dropped once one of its entities is queued; the same happens below for
			    // entities that have a queued item.
			    if(appNodeIdList.contains(appNodeId)) {
			        appNodeIdList.remove(appNodeId);
			    }
			}  
			
			Iterator<Map.Entry<String, String>> iter2 = permItemInfos.entrySet().iterator();  
			while(iter2.hasNext()) {  
			    Map.Entry<String, String> entry = iter2.next();  
			    String permitemNodeId = entry.getKey();  
			    String entityNodeId = entry.getValue(); 
	            funcPermNodeIdList.add(permitemNodeId);
	            if(entityNodeIdList.contains(entityNodeId)) {
	                entityNodeIdList.remove(entityNodeId);
	            }
			}  
		}		
		
		// Records of the full permission set in the page cache; the four calls below each filter
		// them by their own id list before merging.
		List<Map<String,String>> permRecordList = PermCommonUtil.getPermRecordList(this.permPageCacheUtil.getPageCache());
		//添加云节点
		addCloudNodeDataToCache(cloudNodeIdList,permRecordList);		
		//添加应用节点
		addAppNodeDataToCache(appNodeIdList,permRecordList);
		//添加实体节点
		addEntNodeDataToCache(entityNodeIdList,permRecordList);
		//添加权限项节点
		addPermItemNodeDataToCache(funcPermNodeIdList,permRecordList);
		//给右边树添加节点
		addRightTreeNode();
		// 取消 选择节点
		this.allFuncPermTreeView.uncheckNode("root#FIRST");
		// 取消 选择节点
		this.funcPermTreeView.uncheckNode("root#FIRST");
		// Saves the merged maps; without this the next instance built from the cache would not see
		// the new nodes.
		updateCache();

	}
	
	/**
	 * Keeps the records whose cloud node id, derived from ai, is in the list and merges them;
	 * returns false when there was nothing to add.
	 */
	private boolean addCloudNodeDataToCache(List<String> cloudNodeIdList,List<Map<String,String>> permRecordList) {
		if (CollectionUtils.isEmpty(cloudNodeIdList)) {
			return false;
		}
        
		//过滤不需要添加到缓存中的数据
        List<Map<String,String>> filterPermRecordList = permRecordList.stream()
        		.filter(r -> cloudNodeIdList.contains(PermCommonUtil.getCloudNodeId(r.get("ai"))))
        		.collect(Collectors.toList());
        queryDataBySQL(filterPermRecordList);
        
        return true;
	}
	
	/**
	 * Keeps the records whose permission item node id, built from ai, mi, fi and oi, is in the
	 * list, then merges them.
	 */
	private boolean addPermItemNodeDataToCache(List<String> funcPermNodeIdList,List<Map<String,String>> permRecordList) {
		if (CollectionUtils.isEmpty(funcPermNodeIdList)) {
			return false;
		}
        
		//过滤不需要添加到缓存中的数据
        List<Map<String,String>> filterPermRecordList = permRecordList.stream()
        		.filter(r -> funcPermNodeIdList.contains(PermCommonUtil.getPermItemNodeId(r.get("ai"),r.get("mi"),r.get("fi"),r.get("oi"))))
        		.collect(Collectors.toList());
        queryDataBySQL(filterPermRecordList);
        
        return true;
	}
	
	/**
	 * Keeps the records whose app node id, built from ai and mi, is in the list, then merges them.
	 */
	private boolean addAppNodeDataToCache(List<String> appNodeIdList,List<Map<String,String>> permRecordList) {
		if (CollectionUtils.isEmpty(appNodeIdList)) {
			return false;
		}
        
		//过滤不需要添加到缓存中的数据
        List<Map<String,String>> filterPermRecordList = permRecordList.stream()
        		.filter(r -> appNodeIdList.contains(PermCommonUtil.getAppNodeId(r.get("ai"),r.get("mi"))))
        		.collect(Collectors.toList());
        queryDataBySQL(filterPermRecordList);
        
        return true;
	}
	
	/**
	 * Keeps the records whose entity node id, built from ai, mi and fi, is in the list, then
	 * merges them.
	 */
	private boolean addEntNodeDataToCache(List<String> entityNodeIdList,List<Map<String,String>> permRecordList) {
		if (CollectionUtils.isEmpty(entityNodeIdList)) {
			return false;
		}       
        
		//过滤不需要添加到缓存中的数据
        List<Map<String,String>> filterPermRecordList = permRecordList.stream()
        		.filter(r -> entityNodeIdList.contains(PermCommonUtil.getEntityNodeId(r.get("ai"),r.get("mi"),r.get("fi"))))
        		.collect(Collectors.toList());
        queryDataBySQL(filterPermRecordList);
        
        return true;
	}
	
	/**
	 * Merges records into the four maps without any database access: ai, mi, fi and oi are the
	 * ids, an, mn, fn and on the names, and as, ms, fs and os the sequences for cloud, app, entity
	 * and item.
	 */
	private void queryDataBySQL(List<Map<String,String>> permRecordList) {
		String preCloudId = "";
		String preAppId = "";
		String preEntityId = "";
		String prePermItemId = "";

		// The pre* values hold the last node id written per level, so a level is touched only when
		// it changes; example: records (c1,a1,f1,o1) then (c1,a1,f1,o2) write all four levels
		// first, then only item o2 under f1.
		if (!CollectionUtils.isEmpty(permRecordList)) {
			for (Map<String, String> permRecord : permRecordList) {
				String cloudId = permRecord.get("ai");
				String cloudNodeId = cloudId + "#cloud";
				// The cloud node id is ai followed by #cloud and goes under root#FIRST; the
				// contains checks keep child lists free of duplicates even when records are not
				// grouped by level.
				if (!preCloudId.equals(cloudNodeId)) {
					List<String> cloudNodeIds = this.nodeMap.get("root#FIRST");
					if (cloudNodeIds == null) {
						cloudNodeIds = new ArrayList<>();
					}

					String cloudNodeName = permRecord.get("an");
					if (!cloudNodeIds.contains(cloudNodeId)) {
						cloudNodeIds.add(cloudNodeId);
					}
					
					nodeIdAndNameMap.put(cloudNodeId, cloudNodeName);
					this.nodeMap.put("root#FIRST", cloudNodeIds);
					
					//保存云节点的序号
					nodeIdAndSeqMap.put(cloudNodeId, permRecord.get("as"));
					
					// Each level also records its parent, which addRightTreeNode later uses to
					// walk from an entity to its app and cloud.
					updateParent(cloudNodeId, "root#FIRST");
					preCloudId = cloudNodeId;
				}

				String appId = permRecord.get("mi");
				String appNodeId = PermCommonUtil.getAppNodeId(cloudId, appId);
				if (!preAppId.equals(appNodeId)) {
					// preCloudId has already been moved to the current cloud, so the app is
					// attached under the right cloud even on the first record.
					List<String> appNodeIds = this.nodeMap.get(preCloudId);
					if (appNodeIds == null) {
						appNodeIds = new ArrayList<>();
					}

					String appNodeName = permRecord.get("mn");
					if (!appNodeIds.contains(appNodeId)) {
						appNodeIds.add(appNodeId);
					}
					this.nodeMap.put(preCloudId, appNodeIds);
					nodeIdAndNameMap.put(appNodeId, appNodeName);
					
					//保存应用节点的序号
					nodeIdAndSeqMap.put(appNodeId, permRecord.get("ms"));
					
					// 更新父节点 ，便于反向查找数据
					updateParent(appNodeId, preCloudId);
					preAppId = appNodeId;
				}

				String entityId = permRecord.get("fi");
				String newEntityName = permRecord.get("fn");
				String entityNodeId = PermCommonUtil.getEntityNodeId(cloudId, appId, entityId);
				// Entity ids include cloud and app, so the same form under two apps gives two
				// separate entity nodes.
				if (!preEntityId.equals(entityNodeId)) {
					List<String> entityNodeIds = this.nodeMap.get(preAppId);
					if (entityNodeIds == null) {
						entityNodeIds = new ArrayList<>();
					}
					if (!entityNodeIds.contains(entityNodeId)) {
						entityNodeIds.add(entityNodeId);
					}
					this.nodeMap.put(preAppId, entityNodeIds);
					nodeIdAndNameMap.put(entityNodeId, newEntityName);
					
					//保存实体节点的序号
					nodeIdAndSeqMap.put(entityNodeId, permRecord.get("fs"));
					
					updateParent(entityNodeId, preAppId);
					preEntityId = entityNodeId;
				}

				String permItemId = permRecord.get("oi");
				String permitemNodeId = PermCommonUtil.getPermItemNodeId(cloudId, appId, entityId, permItemId);
				// A permission item is a leaf; its entry is added to the child list of the current
				// entity, preEntityId.
				if (!prePermItemId.equals(permitemNodeId)) {
					List<String> permItemIds = this.nodeMap.get(preEntityId);
					if (permItemIds == null) {
						permItemIds = new ArrayList<>();
					}

					String permitemNodeName = permRecord.get("on");
					if (!permItemIds.contains(permitemNodeId)) {
						permItemIds.add(permitemNodeId);
					}
					this.nodeMap.put(preEntityId, permItemIds);
					nodeIdAndNameMap.put(permitemNodeId, permitemNodeName);
					
					//保存权限项节点的序号
					nodeIdAndSeqMap.put(permitemNodeId, permRecord.get("os"));
					
					updateParent(permitemNodeId, preEntityId);
					prePermItemId = permitemNodeId;
				}
			}
		}
	}
	
	/**
	 * 给右边树添加节点
	 */
	private void addRightTreeNode() {
		// Reads the same checked nodes of the full tree again and rebuilds each one's branch in
		// the assigned tree; it relies on queryDataBySQL having already filled parentMap and
		// nodeMap for them.
		List<Map<String, Object>> selectedNodes = this.allFuncPermTreeView.getTreeState().getSelectedNodes();
		// Shared across all selections, so each cloud's apps, each app's entities and each
		// entity's items are supplied at most once in this call.
		Set<String> hasDoneEvents = new HashSet<>();
		
		for (Map<String, Object> selectNode : selectedNodes) {
			String id = PermCommonUtil.getTreeNodeId(selectNode);
			// The root is skipped; the assigned tree already has its own root.
			if (id.equals("root#FIRST")) {
				continue;
			}
			String parentId = PermCommonUtil.getTreeNodeParentId(selectNode);
			String name = PermCommonUtil.getTreeNodeText(selectNode);

			List<TreeNode> addNodeList = new ArrayList<>();			
			
			String cloudNodeId = null,cloudNodeName = null;
			String appNodeId = null,appNodeName = null;
			String entityNodeId = null;
			String permItemNodeId = null;
			
			TreeNode cloudNode = null,appNode = null,entityNode = null;
			
			// Each level rebuilds its ancestor chain (opened) together with every sibling found in
			// nodeMap, so the selected node appears in full context and not alone.
			int nodeLevel = PermCommonUtil.getTreeNodeLevel(id);
			switch (nodeLevel) {
			case 1:
				// A cloud already written as part of an earlier app, entity or item selection is
				// not added again; otherwise it is added closed with hasChild true and expanded
				// lazily.
				if (hasDoneEvents.contains("hasSupplyOtherApp_" + id)) break;
				cloudNode = new TreeNode(parentId, id, name, true);
				
				addNodeList.add(cloudNode);
				userTreeAddNode(addNodeList, null, true, false,hasDoneEvents);

				break;
			case 2:

				// For an app, the parent id from the selection is the cloud; deeper levels find
				// their ancestors through parentMap.
				cloudNodeId = parentId;
				appNodeId = id;
				
				cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
				cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
				cloudNode.setIsOpened(true);

				appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
				
				//补充云下的其他应用
				supplyOtherAppByCloud(hasDoneEvents,addNodeList,cloudNodeId,appNodeId,cloudNode,appNode);
				
				userTreeAddNode(addNodeList, null, true, false,hasDoneEvents);

				break;
			case 3:
				appNodeId = parentId;
				entityNodeId = id;
				
				// Ancestors of an entity come from parentMap, because the selection only gives the
				// direct parent.
				cloudNodeId = this.parentMap.get(appNodeId);
				cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
				cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
				cloudNode.setIsOpened(true);
				
			    appNodeName = nodeIdAndNameMap.get(appNodeId);
				appNode = new TreeNode(cloudNodeId, appNodeId, appNodeName, true);
				appNode.setIsOpened(true);
				
				//补充云下的其他应用
				supplyOtherAppByCloud(hasDoneEvents,addNodeList,cloudNodeId,appNodeId,cloudNode,appNode);
				
				entityNode = new TreeNode(appNodeId, entityNodeId, name, true);
				
				//补充应用下的其他实体
                supplyOtherEntityByApp(hasDoneEvents,addNodeList,appNodeId,entityNodeId,entityNode);

				userTreeAddNode(addNodeList, null, true, false,hasDoneEvents);
				break;

			case 4:

				entityNodeId = parentId;
				permItemNodeId = id;
				// Two parentMap lookups give the app and the cloud of an item's entity.
				appNodeId = this.parentMap.get(entityNodeId);
				cloudNodeId = this.parentMap.get(appNodeId);
				cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
				cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
				cloudNode.setIsOpened(true);
				
				appNodeName = nodeIdAndNameMap.get(appNodeId);
				appNode = new TreeNode(cloudNodeId, appNodeId, appNodeName, true);
				appNode.setIsOpened(true);
				
				//补充云下的其他应用
				supplyOtherAppByCloud(hasDoneEvents,addNodeList,cloudNodeId,appNodeId,cloudNode,appNode);

				String entityName = nodeIdAndNameMap.get(entityNodeId);
				entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);				
				entityNode.setIsOpened(true);
				//补充应用下的其他实体
                supplyOtherEntityByApp(hasDoneEvents,addNodeList,appNodeId,entityNodeId,entityNode);
				
				
				// Items are leaves, so hasChild is false.
				TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, name, false);

				//补充实体的其他权限项
				supplyOtherPermItemByApp(hasDoneEvents,addNodeList,entityNodeId,permItemNodeId,permItemNode);

				userTreeAddNode(addNodeList, null, true, false,hasDoneEvents);

				break;
			}
		}
	}
	
	/**
	 * Writes every item of the entity into the batch in sequence order, using the given node for
	 * the selected item; it relies on nodeMap holding a child list for the entity, since new
	 * ArrayList<>(null) throws NullPointerException.
	 */
	private void supplyOtherPermItemByApp(Set<String> hasDoneEvents,List<TreeNode> addNodeList,String entityNodeId,String permItemNodeId,TreeNode permItemNode) {
		
		String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
		if(!hasDoneEvents.contains(hasSupplyOtherPermItemStr)) {
			List<String> permItemNodeIdSet = this.nodeMap.get(entityNodeId);	
			List<String> permItemNodeIdList = new ArrayList<>(permItemNodeIdSet);		
        	
			// Sorting in seq order keeps siblings in the same order as in the full tree.
			permItemNodeIdList = sortForAddNodes(permItemNodeIdList);
        	
			for (String tempPermItemNodeId : permItemNodeIdList) {
				if (tempPermItemNodeId.equals(permItemNodeId)) {
					addNodeList.add(permItemNode);
				} else {
					String permItemNodeName = nodeIdAndNameMap.get(tempPermItemNodeId);
					TreeNode otherPermItemNode = new TreeNode(entityNodeId, tempPermItemNodeId, permItemNodeName, false);
					addNodeList.add(otherPermItemNode);
				}
			}
            hasDoneEvents.add(hasSupplyOtherPermItemStr);			
		}
	}
	
	/**
	 * Writes every entity of the app into the batch in sequence order, reusing the passed node
	 * (opened in the item case) for the selected entity; runs once per app per call.
	 */
	private void supplyOtherEntityByApp(Set<String> hasDoneEvents,List<TreeNode> addNodeList,String appNodeId,String entityNodeId,TreeNode entityNode) {
		String hasSupplyOtherEntityStr = "hasSupplyOtherEntity_" + appNodeId;
		if(!hasDoneEvents.contains(hasSupplyOtherEntityStr)) {
			List<String> entityNodeIds = this.nodeMap.get(appNodeId);
			List<String> entityIdList = new ArrayList<>(entityNodeIds);		
			
			entityIdList = sortForAddNodes(entityIdList);
        	
        	for (String tempEntityNodeId : entityIdList) {
        		if (tempEntityNodeId.equals(entityNodeId)) {
        			addNodeList.add(entityNode);
        		} else {
        			String entityName = nodeIdAndNameMap.get(tempEntityNodeId);
        			TreeNode otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityName, true);
        			addNodeList.add(otherEntityNode);
        		}
        	}
        	
            hasDoneEvents.add(hasSupplyOtherEntityStr);
        	
		}
	}

	//补充云下的其他应用
	private void supplyOtherAppByCloud(Set<String> hasDoneEvents,List<TreeNode> addNodeList,String cloudNodeId,String appNodeId,TreeNode cloudNode,TreeNode appNode) {
		// Writes the cloud, then all of its apps in sequence order, into the batch and also sets
		// them as the cloud's children; runs once per cloud per call, keyed by the cloud id.
		String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;
		if(!hasDoneEvents.contains(hasSupplyOtherAppStr)) {
			addNodeList.add(cloudNode);
			List<TreeNode> otherAppNodes = new ArrayList<>();
			List<String> appIds = this.nodeMap.get(cloudNodeId);
			List<String> appIdList = new ArrayList<>(appIds);        	 

			appIdList = sortForAddNodes(appIdList);
			
			for (String tempAppNodeId : appIdList) {
				if (tempAppNodeId.equals(appNodeId)) {
					otherAppNodes.add(appNode);
					addNodeList.add(appNode);
				} else {
					String appNodeName = nodeIdAndNameMap.get(tempAppNodeId);
					TreeNode otherAppNode = new TreeNode(cloudNodeId, tempAppNodeId, appNodeName, true);	
					otherAppNodes.add(otherAppNode);
					addNodeList.add(otherAppNode);
				}
			}
			cloudNode.setChildren(otherAppNodes);

			hasDoneEvents.add(hasSupplyOtherAppStr);
		}
	}	

	/**
	 * Records or overwrites the parent of a node; a node has exactly one parent entry.
	 */
	private void updateParent(String id, String parentId) {
		this.parentMap.put(id, parentId);
	}

	/**
	 * Expand callback of the assigned tree; a null node id is ignored, and the source tree is
	 * passed on so addNodeToFuncTree can ignore other views.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		if (e.getNodeId() == null) {
			return;
		}

		String nodeId = e.getNodeId().toString();
		TreeView tv = (TreeView) e.getSource();
		queryNode(nodeId, tv);
	}
	
	/**
	 * Rebuilds the assigned tree as cloud, app and entity nodes for the entities whose name (fn)
	 * contains the text; an empty text matches every record, and nothing happens when there are no
	 * records.
	 */
	public void searchUserFuncPermTreeByText(String text) {
		List<Map<String,String>> permRecordList = PermCommonUtil.getPermRecordList(this.permPageCacheUtil.getPageCache());
		if (!CollectionUtils.isEmpty(permRecordList)) {
			// Records are grouped by ai#mi#fi, so each entity is handled once, with its first
			// record giving the id and name.
			Map<String, List<Map<String, String>>> groupedPermRecordMap = permRecordList.stream()
	    			.filter(r -> r.get("fn").indexOf(text) >= 0)
	    			.collect(Collectors.groupingBy(
	    					r -> String.join("#", r.get("ai"), r.get("mi"), r.get("fi"))
	    			));
			
			// The view is reset to a fresh root before matching nodes are attached beneath it.
			this.funcPermTreeView.deleteAllNodes();
			TreeNode rootNode = createRootNode();
			this.funcPermTreeView.addNode(rootNode);	
			String rootNodeId = rootNode.getId();
			
			Set<String> cloudIds = new HashSet<>();
			Set<String> appIds = new HashSet<>();
			Set<String> shownEntityIds = new HashSet<>();
			for(List<Map<String, String>> groupedPermRecordList : groupedPermRecordMap.values()) {
				
				Map<String,String> groupedPermRecord = groupedPermRecordList.get(0);
				String entityId = groupedPermRecord.get("fi");
				String entityName = groupedPermRecord.get("fn");
				
				// An entity id can occur under several apps, so parentMap is scanned for every
				// assigned entity node with that id.
				Iterator<Map.Entry<String, String>> iter = this.parentMap.entrySet().iterator();  
				while(iter.hasNext()) {  
				    Map.Entry<String, String> entry = iter.next();  
				    String nodeKey = entry.getKey();  
				    if(!PermCommonUtil.isEntityNode(nodeKey)) {
				    	continue;
				    }
				    
				    String tempEntityId = PermCommonUtil.getEntityIdFromTreeNodeId(nodeKey);
				    if(!tempEntityId.equals(entityId)) {
				    	continue;
				    }
				    // shownEntityIds stops the same entity node from being attached twice.
				    if(!shownEntityIds.add(nodeKey)) continue;
				    
				    String appId = entry.getValue();
				    String cloudId = this.parentMap.get(appId);
					String appName = nodeIdAndNameMap.get(appId);
					String cloudName = nodeIdAndNameMap.get(cloudId);
				    // cloudIds and appIds record which cloud and app nodes already exist under the
				    // root, so each is created once and later entities are attached to the
				    // existing node found by getTreeNode.
				    if(cloudIds.contains(cloudId)) {
				    	if(appIds.contains(appId)) {
				    	    //查找应用节点
				            TreeNode appNode = rootNode.getTreeNode(appId, 2);
						    //添加实体
						    TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
						    appNode.addChild(entityNode);	
						    this.funcPermTreeView.expand(appId);
				    	}else {
				    	    //查找云节点
				            TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
						    //添加应用
						    TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
						    appIds.add(appId);
						    cloudNode.addChild(appNode);					    
						    this.funcPermTreeView.expand(cloudId);
						    //添加实体
						    TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
						    appNode.addChild(entityNode);
						    this.funcPermTreeView.expand(appId);
				    	}
				    }else {
					    //添加云
					    TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
					    cloudIds.add(cloudId);
					    rootNode.addChild(cloudNode);
					    this.funcPermTreeView.expand(rootNodeId);
					    //添加应用
					    TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
					    appIds.add(appId);
					    cloudNode.addChild(appNode);
					    this.funcPermTreeView.expand(cloudId);
					    //添加实体
					    TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
					    appNode.addChild(entityNode);
					    this.funcPermTreeView.expand(appId);
				    }
				}
			}
		}
	}
	
    /**
     * Sorts in place by numeric sequence and returns the same list; null or empty input gives a
     * new empty list, and an id without a numeric sequence makes Integer.valueOf throw
     * NumberFormatException.
     */
    private List<String> sortForAddNodes(List<String> childNodeIdList) {
    	if(CollectionUtils.isEmpty(childNodeIdList)) {
    		return new ArrayList<>();
    	}
    	
    	Collections.sort(childNodeIdList,new Comparator<String>(){  
	        @Override  
	        public int compare(String key1, String key2) {  
	     
	            Integer seq1 = Integer.valueOf(nodeIdAndSeqMap.get(key1));
	            Integer seq2 = Integer.valueOf(nodeIdAndSeqMap.get(key2));
	            return seq1.compareTo(seq2);  
	        }  
	    }); 
    	
    	return childNodeIdList;
    }
    
    /**
     * Sorts ids by tree level in place, so shallower nodes come first; empty input gives a new
     * empty list.
     */
    private List<String> sortForNeedExpandNodes(List<String> needExpandNodeIdList) {
    	if(CollectionUtils.isEmpty(needExpandNodeIdList)) {
    		return new ArrayList<>();
    	}
    	
    	Collections.sort(needExpandNodeIdList,new Comparator<String>(){  
	        @Override  
	        public int compare(String key1, String key2) {  
	     
	            Integer seq1 = PermCommonUtil.getTreeNodeLevel(key1);
	            Integer seq2 = PermCommonUtil.getTreeNodeLevel(key2);
	            return seq1.compareTo(seq2);  
	        }  
	    }); 
    	
    	return needExpandNodeIdList;
    }

	/**
	 * Loads the children of an expanded node from nodeMap in sequence order; only permission items
	 * get hasChild false, so every other level can be expanded again lazily.
	 */
	private void queryNode(String nodeId, TreeView tv) {

		List<String> childNodeIds = this.nodeMap.get(nodeId);
		if (CollectionUtils.isEmpty(childNodeIds)) {
			return;
		}

		List<String> childNodeIdList = new ArrayList<>(childNodeIds);
		childNodeIdList = sortForAddNodes(childNodeIdList);
		
		List<TreeNode> addNodeList = new ArrayList<>(childNodeIdList.size());
		for (String newChildNodeId : childNodeIdList) {
			boolean hasChild = true;
			if (PermCommonUtil.isPermItemNode(newChildNodeId)) {
				hasChild = false;
			}

			String nodeName = nodeIdAndNameMap.get(newChildNodeId);
			TreeNode newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);
			addNodeList.add(newChildNode);
		}

		// A fresh event set is used, because each expand is its own batch.
		userTreeAddNode(addNodeList, tv, false, false,new HashSet<>());

	}

	/**
	 * Flattens the assigned state into one map per permission item, taken from the child lists of
	 * entity nodes, keyed #cloud, #app, #entity and #permItem.
	 */
	public List<Map<String, String>> getCurPermData() {

		List<Map<String, String>> dataLists = new ArrayList<>();
		Map<String, String> data = null;
		String nodeId;
		List<String> permItemSet;
		for (Map.Entry<String, List<String>> entry : this.nodeMap.entrySet()) {
			nodeId = entry.getKey();
			permItemSet = entry.getValue();

			// 实体节点下的权限项拆分为云、应用、实体、权限项ID
			if (!CollectionUtils.isEmpty(permItemSet)) {
				if (PermCommonUtil.isEntityNode(nodeId)) {
					for (String permItemNodeId : permItemSet) {
						data = new HashMap<>();
						// The item node id is split into its four id parts; the code reads indexes
						// 0 to 3 and so needs at least four.
						String[] idArray = PermCommonUtil.splitTreeNodeId(permItemNodeId);
						data.put("#cloud", idArray[0]);
						data.put("#app", idArray[1]);
						data.put("#entity", idArray[2]);
						data.put("#permItem", idArray[3]);
						dataLists.add(data);
					}
				}
			}
		}

		return dataLists;
	}
	
    /**
     * 加载已经勾选角色的功能权限信息
     */
    public void loadRolePermFromDB(long roleId) {    	
    	// The view is always reset to a lone root, even when roleId is 0 or below or the role is
    	// not found; in those cases the maps and cache stay as they were.
    	TreeNode funcPermTree =createRootNode();
    	this.funcPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);
    	
    	if(roleId > 0) {
            // The role's entry rows give appid#menuid#formid#operationid keys, matched against
            // ai#mi#fi#oi of each permission record.
            DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, "ocdbd_role");
            if (role != null) {//获取业务字段
                DynamicObjectCollection roleEntryCol = role.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(roleEntryCol)) {
                	
                    Set<String> permKeySet = roleEntryCol.stream()
                            .map(r -> String.join("#", 
                            		r.getString("appid"), 
                            		r.getString("menuid"), 
                            		r.getString("formid"),
                            		r.getString("operationid")))
                            .collect(Collectors.toSet());
                    
                    List<Map<String,String>> permRecordList = PermCommonUtil.getPermRecordList(this.permPageCacheUtil.getPageCache());
                    if (!CollectionUtils.isEmpty(permRecordList)) {
    	                permRecordList = permRecordList.stream()
    	                        .filter(r -> permKeySet.contains(
    	                        		String.join("#", r.get("ai"), r.get("mi"), r.get("fi"),r.get("oi"))
    	                        ))
    	                        .collect(Collectors.toList());
                    }                      
                    // Merges into the maps as loaded from the cache; nothing is cleared here, so
                    // assigned nodes already there stay alongside the role's permissions.
                    queryDataBySQL(permRecordList);
                    
                    TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
                    rootNode.setIsOpened(true);
                    
                    //云ID集合
                    List<String> cloudIds = new ArrayList<>();
                    // Cloud ids are the nodes whose parent is root#FIRST.
                    Iterator<Map.Entry<String, String>> iter = this.parentMap.entrySet().iterator();  
        			while(iter.hasNext()) {  
        			    Map.Entry<String, String> entry = iter.next();  
        			    String nodeId = entry.getKey();  
        			    String parentNodeId = entry.getValue();  
        			    if(StringUtils.isEmpty(parentNodeId) || !parentNodeId.equals("root#FIRST")) {
        			    	continue;
        			    }
        			    cloudIds.add(nodeId);
        			}
        			cloudIds = sortForAddNodes(cloudIds);
        			
        			for (String tempCloudId : cloudIds) {
        				String cloudName = nodeIdAndNameMap.get(tempCloudId);
        				TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
        				rootNode.addChild(cloudNode);
    				}
					// Only the sorted cloud nodes are added, closed; apps and below load lazily
					// through queryTreeNodeChildren.
					List<TreeNode> addNodeList =rootNode.getChildren();
					if(addNodeList != null && addNodeList.size() > 0) {
                        userTreeAddNode(addNodeList, null, false, false,new HashSet<>());
                        this.funcPermTreeView.expand("root#FIRST");					
					}

        			// Saved only when the role has entry rows; otherwise the merged state is not
        			// written back.
        			updateCache();
                }
            }	    		
       }
    }
    
    /**
     * Rebuilds the assigned tree from parentMap: the clouds under root#FIRST in sequence order,
     * ending as a root node with those clouds as children; deeper levels load lazily.
     */
    public void refreshTreeByParentMap() {
       
        TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
        rootNode.setIsOpened(true);
        
        //云ID集合
        List<String> cloudIds = new ArrayList<>();
        Iterator<Map.Entry<String, String>> iter = this.parentMap.entrySet().iterator();  
        while(iter.hasNext()) {  
            Map.Entry<String, String> entry = iter.next();  
            String nodeId = entry.getKey();  
            String parentId = entry.getValue();  
            if(StringUtils.isEmpty(parentId) || !parentId.equals("root#FIRST")) {
                continue;
            }
            cloudIds.add(nodeId);
        }
        cloudIds = sortForAddNodes(cloudIds);
            			
        for (String tempCloudId : cloudIds) {
            String cloudName = nodeIdAndNameMap.get(tempCloudId);
            TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
    		rootNode.addChild(cloudNode);
    		// Each cloud is added and the root expanded; the later deleteAllNodes then clears the
    		// view before the root with its children is added.
    		userTreeAddCloudNode(cloudNode);
    	}	
    	this.funcPermTreeView.deleteAllNodes();
    	this.funcPermTreeView.addNode(rootNode);
    }
    
    /**
     * Adds one cloud node to the assigned tree and expands root#FIRST.
     */
    private void userTreeAddCloudNode(TreeNode forAddCloudNode) {
        this.funcPermTreeView.addNode(forAddCloudNode);
        this.funcPermTreeView.expand("root#FIRST");
    }

	/**
	 * Writes all four maps to the page cache as JSON; the constructor of the next instance reads
	 * them back from the same keys.
	 */
	private void updateCache() {

		this.permPageCacheUtil.put(PGCACHE_NODEMAP, SerializationUtils.toJsonString(this.nodeMap));
		this.permPageCacheUtil.put(PGCACHE_PARENTMAP, SerializationUtils.toJsonString(this.parentMap));
		this.permPageCacheUtil.put(PGCACHE_NODEIDANDSEQMAP, SerializationUtils.toJsonString(this.nodeIdAndSeqMap));
	    this.permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP, SerializationUtils.toJsonString(this.nodeIdAndNameMap));
	}

}
