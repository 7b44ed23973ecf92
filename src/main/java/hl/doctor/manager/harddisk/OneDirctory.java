/*
 * Holds one file or folder entry: its name and size.
 */
package hl.doctor.manager.harddisk;

public class OneDirctory
{

	// 文件/文件夹名字
	public String file_name;

	// 文件/文件夹大小
	public double file_size;

}
