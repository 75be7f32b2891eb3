/*
 * Runs a plan-data split as a background schedule task. It returns quietly when fcvrnnum,
 * splittarget or operationKey is missing from the job parameters. Otherwise it loads the record
 * named by id and number, and fails the job with the message from CalSetingUtils.checkData when
 * that message is not empty.
 */
package kd.mmc.mds.formplugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plancalc.PlanDataSplitCalc;
import kd.mmc.mds.common.util.CalSetingUtils;

/**
 * 计划数据分解后台任务
 */
public class PlanDataSplitCalcTask extends AbstractTask {
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		 Object fcvrnnum= map.get("fcvrnnum");
		 if(fcvrnnum==null) {
			 return;
		 }
		 Object splittarget=map.get("splittarget");
		 if(splittarget==null) {
			 return;
		 }
		 Object operationKey = map.get("operationKey");
		 if(operationKey==null) {
			 return;
		 }
		 DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingle(map.get("id"),map.get("number").toString());
		 String tips = CalSetingUtils.checkData(dynamicObject);
		 if(!tips.isEmpty()) {
			 throw new KDBizException(tips);
		 }
		PlanDataSplitCalc calculator = new PlanDataSplitCalc();
		// Both ids must arrive as Long, or the casts throw.
		calculator.doSplit((Long)fcvrnnum,(Long)splittarget,operationKey.toString());
        
    }

}
