/*
 * Host stand-in: the runner. It reads a script, one command a line, does the host's part for
 * each and prints what a person would see, as JSON. Lines starting with # are skipped. Each
 * command is one request, served on a thread of its own (thread-bound state does not carry over).
 *   data <entity> <json>        store a record (references by id)
 *   sql <statement>             run SQL on the host's database
 *   user <userId> <orgId>       the current user and org
 *   open <form> [pk] [p=v ...]  open an edit form, new or stored (status=VIEW opens it to view)
 *   import [form] <json>        a person imports a bill into a new form (or the open one): its
 *                               values (entries as arrays, references by id) fill it, then
 *                               afterImportData fires
 *   list <form> [p=v ...]       open a list
 *   set <field> <value> [row]   a person enters a value
 *   set <field> <value> <row ...>  a person fills or pastes it into several rows at once: one
 *                               change event holds them all
 *   addrow <entry>              a person adds an entry row
 *   select [entry] <row ...>    selected rows of an entry (the last one current), or of a list
 *   click <key>                 a person clicks a control or toolbar item
 *   click <tree> <nodeId>       a person clicks a node of the tree view <tree>
 *   op <key>                    a person runs an operation
 *   f7 <field> [row]            a person opens a lookup (the row becomes current): the rows it lists
 *   pick <pk>                   a person picks a record in that lookup
 *   close [json]                closes the top child form with that return value (single values
 *                               of the form's own fields take their kinds, e.g. dates)
 *   tick                        one tick of the top form's started progress bars
 *   task <class> <json>         runs a scheduled task with those parameters (whole numbers past
 *                               the int range as Longs, as the host's ids, others as Integers)
 *   jobs                        the scheduler's jobs and plans
 *   runjob <id>                 runs a scheduler job now
 *   show                        prints the top form
 *   dump <entity>               prints the stored records
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;

public class Runner {
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
    private final Session session = Session.reset();

    public static void main(String[] args) throws IOException {
        Runner runner = new Runner();
        List<String> lines = args.length > 0 ? Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList();
        for (String line : lines) {
            String out = runner.run(line);
            if (out != null) {
                System.out.println(out);
            }
        }
    }

    public FormView top() {
        return session.top();
    }

    /** Runs one command line and returns what it prints (null for a blank or comment line). */
    public String run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        String cmd = line.split("\\s+", 2)[0];
        String rest = line.substring(cmd.length()).trim();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("cmd", line.length() > 80 ? line.substring(0, 80) + "..." : line);
        FormView before = session.top();
        Map<String, Object> beforeSeen = before == null ? null : flat(before.snapshot());
        Object[] done = new Object[2];
        Thread request = new Thread(() -> {
            try {
                done[0] = exec(cmd, rest);
            } catch (RuntimeException | Error e) {
                done[1] = e;
            }
        });
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (done[1] instanceof Error) {
            throw (Error) done[1];
        }
        if (done[0] != null) {
            out.put("result", done[0]);
        }
        if (done[1] != null) {
            out.put("error", done[1].toString());
        }
        FormView after = session.top();
        if (after != null && after == before) {
            Map<String, Object> changes = new LinkedHashMap<>();
            Map<String, Object> seen = flat(after.snapshot());
            for (Map.Entry<String, Object> e : seen.entrySet()) {
                if (!Objects.equals(beforeSeen.get(e.getKey()), e.getValue())) {
                    changes.put(e.getKey(), e.getValue());
                }
            }
            beforeSeen.keySet().stream().filter(k -> !seen.containsKey(k)).forEach(k -> changes.put(k, null));
            if (!changes.isEmpty()) {
                out.put("changes", changes);
            }
        } else if (after != null) {
            out.put("view", after.snapshot());
        }
        return JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }

    private Object exec(String cmd, String rest) {
        List<String> args = tokens(rest);
        FormView view = session.top();
        switch (cmd) {
            case "data":
                String entity = args.get(0);
                return Printer.record(Store.save(fromJson(entity, JSON.parseObject(rest.substring(rest.indexOf('{'))))));
            case "sql":
                return sql(rest);
            case "user":
                RequestContext.set(new RequestContext(Long.parseLong(args.get(0)), Long.parseLong(args.get(1))));
                return null;
            case "open":
            case "list":
                return open("list".equals(cmd), args);
            case "import":
                JSONObject values = JSON.parseObject(rest.substring(rest.indexOf('{')));
                if (args.get(0).startsWith("{")) {
                    view.getModel().setDataEntity(fromJson(view.getMeta().getNumber(), values));
                } else {
                    BillShowParameter imported = new BillShowParameter();
                    imported.setFormId(args.get(0));
                    fill(session.show(imported, null).getModel().getDataEntity(), values);
                }
                FormView importedTo = session.top();
                importedTo.fire(p -> p.afterImportData(new ImportDataEventArgs(importedTo)));
                return null;
            case "set":
                view.getModel().setValue(args.get(0), "null".equals(args.get(1)) ? null : args.get(1), args.size() > 2
                        ? args.subList(2, args.size()).stream().mapToInt(Integer::parseInt).toArray() : new int[] { view.getModel().currentRow(args.get(0)) });
                return null;
            case "addrow":
                int row = view.getModel().createNewEntryRow(args.get(0));
                view.getModel().setEntryCurrentRowIndex(args.get(0), row);
                return row;
            case "select":
                return select(view, args);
            case "click":
                if (args.size() > 1) {
                    ((TreeView) view.getControl(args.get(0))).treeNodeClick("", args.get(1));
                    return null;
                }
                view.click(args.get(0));
                return null;
            case "op":
                return view.invokeOperation(args.get(0)) == null ? "cancelled" : "done";
            case "f7":
                List<DynamicObject> rows = view.f7(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : view.getModel().currentRow(args.get(0)));
                return rows == null ? "cancelled" : rows.stream().map(Printer::record).toList();
            case "pick":
                view.pick(Values.pk(args.get(0)));
                return null;
            case "close":
                if (!rest.isEmpty()) {
                    Object data = JSON.parse(rest);
                    if (data instanceof JSONObject && view.getModel() != null) {
                        ((JSONObject) data).replaceAll((k, v) -> v instanceof java.util.Collection ? v
                                : Values.convert(view.getModel().getDataEntityType().getProperty(k), v));
                    }
                    view.returnDataToParent(data);
                }
                view.close();
                return null;
            case "tick":
                view.getControls().stream().filter(c -> c instanceof ProgressBar).forEach(c -> ((ProgressBar) c).tick());
                return null;
            case "task":
                JSONObject taskParams = rest.contains("{") ? JSON.parseObject(rest.substring(rest.indexOf('{'))) : new JSONObject();
                runTask(args.get(0), taskParams);
                return "done";
            case "jobs":
                Map<String, Object> schedule = new LinkedHashMap<>();
                schedule.put("jobs", session.getScheduleManager().getJobs().values());
                schedule.put("plans", session.getScheduleManager().getPlans().values());
                return schedule;
            case "runjob":
                session.getScheduleManager().runJob(args.get(0));
                return "done";
            case "show":
                return view == null ? null : view.snapshot();
            case "dump":
                return Store.loadAll(args.get(0)).stream().map(Printer::record).toList();
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private static void runTask(String className, Map<String, Object> params) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create task " + className, e);
        }
    }

    private Object open(boolean list, List<String> args) {
        boolean base = !list && FormMeta.exists(args.get(0)) && FormMeta.get(args.get(0)).getJson().getBooleanValue("basedata");
        FormShowParameter p = list ? new ListShowParameter() : base ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(args.get(0));
        for (String arg : args.subList(1, args.size())) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("status=")) {
                p.setStatus(OperationStatus.valueOf(arg.substring(7)));
            } else if (eq > 0) {
                String value = arg.substring(eq + 1);
                p.setCustomParam(arg.substring(0, eq), value.startsWith("\"") ? value.replace("\"", "") : Values.pk(value));
            } else {
                ((BillShowParameter) p).setPkId(Values.pk(arg));
                p.setStatus(OperationStatus.EDIT);
            }
        }
        session.show(p, null);
        return null;
    }

    private Object select(FormView view, List<String> args) {
        if (view instanceof ListView) {
            List<Integer> selected = ((ListView) view).getSelected();
            selected.clear();
            args.forEach(a -> selected.add(Integer.parseInt(a)));
            return null;
        }
        String entry = args.get(0).matches("\\d+") ? view.getModel().firstEntry() : args.get(0);
        int[] rows = args.stream().filter(a -> a.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
        ((EntryGrid) view.getControl(entry)).selectRows(rows);
        view.getModel().setEntryCurrentRowIndex(entry, rows[rows.length - 1]);
        return null;
    }

    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            out.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
        }
        return out;
    }

    /** A record of the entity from JSON: fields by name, entries as arrays, references by id. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (String key : json.keySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(key);
            Object v = json.get(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if ("id".equals(key)) {
                obj.setPkValue(Values.pk(v));
            } else if (p == null) {
                throw new IllegalArgumentException("no field " + key + " on " + obj.getDataEntityType().getName());
            } else {
                obj.set(key, Values.convert(obj, p, v));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object sql(String statement) {
        Object result = Sql.execute(statement);
        if (result instanceof List) {
            ((List<Map<String, Object>>) result).forEach(r -> r.replaceAll((k, v) -> Printer.value(v)));
        }
        return result;
    }

    /** Nested maps and lists as one level of "a.b[0].c" keys. */
    private static Map<String, Object> flat(Map<String, Object> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        flat("", map, out);
        return out;
    }

    private static void flat(String prefix, Object v, Map<String, Object> out) {
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                flat(prefix.isEmpty() ? String.valueOf(e.getKey()) : prefix + "." + e.getKey(), e.getValue(), out);
            }
        } else if (v instanceof List) {
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                flat(prefix + "[" + i + "]", list.get(i), out);
            }
        } else {
            out.put(prefix, v);
        }
    }
}
