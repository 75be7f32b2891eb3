/*
 * Stand-in for the other planning module's bill field helper: the field nodes of an entity's
 * tree, built from its metadata. The header's fields come first, with the parent id "billhead";
 * then each entry as a disabled node under "billhead" holding its own fields. A matched property
 * keeps only fields of its kind (and, for references, of its referenced entity).
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class BillFieldEntityHelper {
    private static final String BILL_HEAD = "billhead";

    private BillFieldEntityHelper() {
    }

    /** The header's field nodes, then each entry's node followed by its field nodes. */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter param) {
        List<TreeNode> nodes = fieldNodes(param.getMainType(), BILL_HEAD, param);
        for (IDataEntityProperty p : param.getMainType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                List<TreeNode> fields = fieldNodes(item, p.getName(), param);
                if (!fields.isEmpty()) {
                    TreeNode entry = new TreeNode(BILL_HEAD, p.getName(), item.getDisplayName().toString());
                    entry.setDisabled(true);
                    fields.forEach(entry::addChild);
                    nodes.add(entry);
                    nodes.addAll(fields);
                }
            }
        }
        return nodes;
    }

    private static List<TreeNode> fieldNodes(DynamicObjectType type, String parentId, BillTreeBuildParameter param) {
        List<TreeNode> nodes = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            boolean pk = "id".equals(p.getName());
            boolean shown = !(p instanceof EntryProp) && !"seq".equals(p.getName())
                    && (!pk || param.isIncludePKField() && BILL_HEAD.equals(parentId));
            if (shown && matches(p, param.getMatchedProperty())) {
                nodes.add(new TreeNode(parentId, p.getName(), p.getDisplayName().toString()));
            }
        }
        return nodes;
    }

    private static boolean matches(IDataEntityProperty p, IDataEntityProperty matched) {
        return matched == null || p.getKind().equals(matched.getKind()) && (!(p instanceof BasedataProp)
                || ((BasedataProp) p).getBaseEntityId().equals(((BasedataProp) matched).getBaseEntityId()));
    }
}
