/*
 * Binds a list of OneDirctory entries to rows of a given layout and fills in a name, a Chinese
 * label and a formatted size for each row. The label comes from a fixed prefix rule for log files,
 * or otherwise from the static fanyi map, which a static block seeds with one entry.
 */
package hl.doctor.manager.harddisk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hl.doctor.R;
import hl.doctor.lib.Lib;
import hl.doctor.manager.HarddiskActivity;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class OneDirAdapter extends ArrayAdapter
{

	private final int resourceId;

	/**
	 * Maps an exact file name to the label shown beside it; because it is public and static, every
	 * adapter shares it.
	 */
	public static HashMap<String, String> fanyi = null;

	private Logger logger = Logger.getLogger(OneDirAdapter.class);

	static
	{
		if (fanyi == null)
		{
			fanyi = new HashMap<String, String>();
			fanyi.put("config.ini", "配置文件");
		}
	}

	public OneDirAdapter(Context context, int textViewResourceId, List<OneDirctory> objects)
	{
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		OneDirctory oneDirctory = (OneDirctory) getItem(position);
		View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
		try
		{
			TextView dir_name = view.findViewById(R.id.dir_name);
			TextView dir_name_c = view.findViewById(R.id.dir_name_c);
			TextView dir_size = view.findViewById(R.id.dir_size);
			dir_name.setText(oneDirctory.file_name);
			// The prefix test runs before the map lookup, so "log.log" and names like "log.log.1"
			// get the log label; a name matching neither keeps the label text from the layout.
			if (oneDirctory.file_name.startsWith("log.log"))
			{
				dir_name_c.setText("日志文件");
			}
			else if (fanyi.containsKey(oneDirctory.file_name))
			{
				dir_name_c.setText(fanyi.get(oneDirctory.file_name));
			}
			dir_size.setText(HarddiskActivity.double2String(oneDirctory.file_size));
		}
		catch (Exception e)
		{
			// A failure is only logged, and the row is still returned with whatever fields were
			// set before it.
			logger.error(Lib.getTrace(e));
		}
		return view;
	}
}
