/*
 * Builds a lazily loaded function-permission tree in a TreeView: root, then cloud nodes, with app,
 * entity and permission-item nodes loaded on expand. `initTree` returns the root filled with cloud
 * nodes. `initListener` must be called for `queryTreeNodeChildren` to receive expand events, which
 * it routes by node level to the matching `add*Node` method. `searchAllFuncPermTreeByText` instead
 * clears the view and rebuilds a three-level cloud/app/entity tree from the permission records in
 * the page cache, keeping only entities whose name contains the text.
 */
package kd.occ.ocdbd.business.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.util.CollectionUtils;

public class AllFuncPermTreeUtil implements TreeNodeQueryListener {

	/**
	 * The one view this helper drives; every node addition, expansion and page-cache lookup goes
	 * through it.
	 */
	private TreeView treeView = null;
	
	public static String getNAME_FUNCPERM() {
		return ResManager.loadKDString("功能权限", "AllFuncPermTreeUtil_0", "occ-ocdbd-business", new Object[0]);
	}
	
	public AllFuncPermTreeUtil(TreeView pTreeView) {
		treeView = pTreeView;
	}
	
	public void initListener() {
		treeView.addTreeNodeQueryListener(this);
	}

	public TreeNode createRootNode() {
		// The root has an empty parent id and always the same id, so the search rebuild and the
		// lazy-load path both hang their cloud nodes under the same root id.
		return new TreeNode("", "root#FIRST", getNAME_FUNCPERM(), true);
	}
	
	public TreeNode initTree() {
		// 创建根节点
		TreeNode rootNode = createRootNode();
		rootNode.setIsOpened(true);

		// 云节点
		addCloudNode(rootNode);

		return rootNode;
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// 查询子节点
		if (e.getNodeId() == null) {
			return;
		}

		String nodeId = e.getNodeId().toString();
		// The level comes from the shape of the node id, so nodes built here and by PermCommonUtil
		// must use its id format for expansion to reach the right loader.
		switch (PermCommonUtil.getTreeNodeLevel(nodeId)) {
		case 1: // 云节点，查询其下的业务应用节点
			addAppNode(nodeId);
			break;
		case 2: // 业务应用节点，查询其下的实体节点
			addEntityNode(nodeId);
			break;
		case 3: // 实体节点，查询含有权限项的子节点
			addPermItemNode(nodeId);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据搜索文本查询树
	 * 
	 * @param searchText
	 * 				搜索文本
	 */
	public void searchAllFuncPermTreeByText(String searchText) {
		//所有权限节点
		List<Map<String, String>> permRecordList = PermCommonUtil.getPermRecordList(treeView.getView().getPageCache());
		// With no cached records the current tree is left untouched rather than cleared.
		if(CollectionUtils.isEmpty(permRecordList)) {
			return;
		}
		// Keeps records whose entity name ("fn") contains the text as a case-sensitive substring;
		// record ids and names come from the keys ai/an, mi/mn and fi/fn.
		permRecordList = permRecordList.stream().filter(r -> r.get("fn").indexOf(searchText) >= 0).collect(Collectors.toList());
		//清除所有权限树节点并添加根节点
		treeView.deleteAllNodes();
		TreeNode rootNode = createRootNode();
		String rootNodeId = rootNode.getId();
		treeView.addNode(rootNode);
		// Ids of cloud and app nodes already created in this rebuild, so later records with the
		// same cloud or app attach to the existing node instead of creating a duplicate.
		Set<Object> cloudIds = new HashSet<>();
		Set<Object> appIds = new HashSet<>();
		for(Map<String, String> permRecord : permRecordList)
        {
            String cloudId = permRecord.get("ai");
            String cloudNodeId = PermCommonUtil.getCloudNodeId(cloudId);
            String cloudNodeName = permRecord.get("an");
                
            String appId = permRecord.get("mi");
            String appNodeId = PermCommonUtil.getAppNodeId(cloudId, appId);
            String appNodeName = permRecord.get("mn");
            
            String entityId = permRecord.get("fi");
            String entityNodeId = PermCommonUtil.getEntityNodeId(cloudId, appId, entityId);
            String entityNodeName = permRecord.get("fn");
            
            // Three cases: a new cloud creates cloud, app and entity nodes; a known cloud with a
            // new app creates app and entity; both known adds only the entity. For example, two
            // records sharing cloud and app but with different entities give one cloud, one app
            // and two entity children.
            if(cloudIds.contains(cloudNodeId)) {
            	if(appIds.contains(appNodeId)) {
            		// The depth passed to the lookup matches the node's level: clouds at 1, apps
            		// at 2 below the root.
            		TreeNode appNode = rootNode.getTreeNode(appNodeId, 2) ;
            		//判断是否有相同节点
            		boolean duplicateFlag = false;
            		// The same entity can appear in several records, such as once per permission
            		// item, so an entity already under this app is skipped.
            		for(TreeNode child : appNode.getChildren())
                    {
                        if(child.getId().equals(entityNodeId))
                        {
                            duplicateFlag = true;
                            break;
                        }
                    }
            		if(duplicateFlag) {
            			continue;
            		}
                    TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityNodeName, true);
                    appNode.addChild(entityNode);
                    treeView.expand(appNodeId);
            	} else {
            		TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
            		TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appNodeName, true);
            		appIds.add(appNodeId);
            		cloudNode.addChild(appNode);
            		treeView.expand(cloudNodeId);
            		TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityNodeName, true);
                    appNode.addChild(entityNode);
                    treeView.expand(appNodeId);
            	}
            } else {
            	TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudNodeName, true);
        		cloudIds.add(cloudNodeId);
            	rootNode.addChild(cloudNode);
            	treeView.expand(rootNodeId);
        		TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appNodeName, true);
        		appIds.add(appNodeId);
        		cloudNode.addChild(appNode);
        		treeView.expand(cloudNodeId);
        		TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityNodeName, true);
                appNode.addChild(entityNode);
                treeView.expand(appNodeId);
            }
        }
		
	}
	
	public void addCloudNode(TreeNode rootNode) {
		// 增加配置中的应用云
		PermCommonUtil.addCloudNode(treeView.getView().getPageCache(), rootNode);
		// The root is sent to the view only after PermCommonUtil has attached its cloud children,
		// so the view receives them in one call.
		treeView.addNode(rootNode);
	}

	public void addAppNode(String cloudNodeId) {
		// 增加应用节点
		List<TreeNode> listNode = PermCommonUtil.addAppNode(treeView.getView().getPageCache(), cloudNodeId);
		// An empty result leaves the view unchanged instead of calling `addNodes` with nothing.
		if (!listNode.isEmpty()) {
			treeView.addNodes(listNode);
		}
	}

	public void addEntityNode(String appNodeId) {
		// 增加实体节点
		List<TreeNode> listNode = PermCommonUtil.addEntityNode(treeView.getView().getPageCache(), appNodeId);
		if (!listNode.isEmpty()) {
			treeView.addNodes(listNode);
		}
	}

	public void addPermItemNode(String entityNodeId) {
		// 增加权限项节点
		List<TreeNode> listNode = PermCommonUtil.addPermItemNode(treeView.getView().getPageCache(), entityNodeId);
		if (!listNode.isEmpty()) {
			treeView.addNodes(listNode);
		}
	}
}
