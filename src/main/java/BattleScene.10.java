import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleScene {

	static short lastSaveStage = (short) 0; // 上次存档的级别
	public static boolean autoSave = true, // 存档开关
			isOpen = false;
	public static boolean closeSelect = false;
	static boolean exit = false;

	static int[] attrA = new int[6]; // 道具数量坐标和文字坐标XY大小
	static int currentMap;
	static String[] texts;
	static int trunNum = 1;
	static boolean detail = false;
	static String[] equip = { "终极装备（单件）", "终极装备（套装）" };
	static int equip_y = 0;
	static int attYpoint_index = 0;
	static byte[] haveSkillID = { 1, 2, 4, 5, 6, 9, 11, 21, 0x17, 0x19,
			26, 27 };
	static SpriteFrame arrowImg;
	static SpriteFrame effectImg; // 道具图标

	static Group[] skill;

	static boolean hing;
	static boolean selecting;
	static boolean confirmed;

	public static void drawEquipList(Graphics g, int type) {
		int h = 12; // 道具列表显示的开始点y=偏移量
		int y0 = 40;
		UiRenderer.drawPanel(g, 0x6F4618, 0, 26, GameCanvas.width,
				GameCanvas.height - h - y0, 4);
		UiRenderer.drawWindowFrame(g, 0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0x502105);
		if (type == 1)
			g.drawString(equip[0], GameCanvas.centerX, 35, Graphics.TOP | Graphics.HCENTER);
		else if (type == 2)
			g.drawString(equip[1], GameCanvas.centerX, 35, Graphics.TOP | Graphics.HCENTER);
		int listLen = 4;
		attrA[0] = 0; // 道具数据背X X
		attrA[1] = h + y0; // 道具数据背景Y Y
		attrA[2] = GameCanvas.width; // 道具数据背景宽
		// The list area is sized to exactly listLen rows of font height. For example, a 12 px font
		// gives a 48 px area.
		attrA[3] = listLen * GameCanvas.font.getHeight(); // 背景高
		hing = false;
		if (!exit) {
			// 选择
			if (GameCanvas.isKeyDown(32768)) {// 上键
				// equip_y is the highlighted row on screen and attYpoint_index is the scroll
				// offset. The selected entry is always slotLists[3][equip_y + attYpoint_index].
				// When equip_y would go above row 0, it stays at 0 and the list scrolls up
				// instead.
				equip_y = equip_y - 1;
				if (equip_y < 0) {
					equip_y = 0;
					if (attYpoint_index > 0)
						attYpoint_index -= 1;
				}
				resetScroll();
			} else if (GameCanvas.isKeyDown(32769)) {// 向下键
				if (type == 1) {// 道具列表
					equip_y = equip_y + 1;
					if (equip_y > GameData.slotLists[Unit.currentList].length - 1)
						equip_y = GameData.slotLists[Unit.currentList].length - 1;
					else if (equip_y > listLen - 1) {
						equip_y = listLen - 1;
						if (attYpoint_index + equip_y < GameData.slotLists[3].length - 1)
							attYpoint_index++;
					}
				} else if (type == 2) {
					equip_y = equip_y + 1;
					// The set list has a fixed 4 entries, so the cursor is held to rows 0..3.
					if (equip_y >= 4) {
						equip_y = 4 - 1;
					} else if (equip_y > listLen - 1) {
						equip_y = listLen - 1;
						if (attYpoint_index + equip_y < 4 - 1)
							attYpoint_index++;
					}
				}
				resetScroll();
			} else if (GameCanvas.isKeyDown(16388)
					|| GameCanvas.isKeyDown(16389)) {// 确定
				// Once exit is set, key input is ignored on later calls until something resets
				// exit.
				exit = true;
			} else if (GameCanvas.isKeyDown(16390)) {
				// Cancel returns the cursor and scroll offset to the top.
				detail = false;
				equip_y = 0;
				attYpoint_index = 0;
				resetScroll();
			}
		} // 键盘输入结束
		drawFrame(g, attrA[0], attrA[1], attrA[2], attrA[3] + 50,
				0xCBBF75, 3);
		drawFrame(g, attrA[0], attrA[1] + attrA[3] + 50, attrA[2],
				GameCanvas.height - attrA[1] - attrA[3] - 80, 0xCBBF75, 3);
		int y = 0;
		if (type == 1) {// 道具列表
			if (GameData.slotLists[3].length > listLen) {
				for (int j = 0; j < listLen; j++)// j行
				{
					if (j == equip_y)
					{
						UiRenderer.drawButton(g, "", attrA[0] + 10, attrA[1] + 10 + j
								* (GameCanvas.font.getHeight() + 10), attrA[2] - 34,
								GameCanvas.font.getHeight() + 5, 2);
					} else {
						UiRenderer.drawButton(g, "", attrA[0] + 10, attrA[1] + 10 + j
								* (GameCanvas.font.getHeight() + 10), attrA[2] - 34,
								GameCanvas.font.getHeight() + 5, 3);
					}
					g.setColor(0x502105);
					// itemData holds 14 values per item. Offset 6 is the name text index, 9 is the
					// price in tens, 11 is the icon frame and 7 is the description text index.
					y = GameData.slotLists[3][j + attYpoint_index];
					g.drawString(texts[GameData.itemData[y * 14 + 6]],
							attrA[0] + 35, 12 + attrA[1] + j
									* (GameCanvas.font.getHeight() + 10), 0);
					// The price is stored divided by 10. A stored 5 is shown as 50.
					g.drawString(GameData.itemData[y * 14 + 9] * 10 + "两",
							GameCanvas.width - 80 - 15, 12 + attrA[1] + j
									* (GameCanvas.font.getHeight() + 10), 0);
					effectImg.drawFrameRef(g, GameData.itemData[y * 14 + 11], attrA[0] + 15, 12
							+ attrA[1] + j * (GameCanvas.font.getHeight() + 10),
							false);

				}

			}
			// 画滑块
			UiRenderer.drawScrollBar(g, attrA[0] + attrA[2] - 20, 12 + attrA[1], 
					attrA[3] + 30, attYpoint_index, // 多余的行数前一个是全部的
					GameData.slotLists[3].length - listLen, 1);
			// 画背景 竖版
			UiRenderer.drawPanel(g, 0xCB9940, attrA[0] + 10,
					attrA[1] + attrA[3] + 60, attrA[2] -  20,
					GameCanvas.height - attrA[1] - attrA[3] - 90, 1);

			// The description follows the cursor's item, not the first visible row.
			y = GameData.slotLists[3][equip_y + attYpoint_index];
			drawWrappedText(g, texts[GameData.itemData[y * 14 + 7]],
					attrA[0] + 20, attrA[1] + attrA[3] + 65, attrA[2] -
							50 - 5, GameCanvas.height - attrA[1] - attrA[3]
							- 100, 0x502105, false);
		} else if (type == 2)
		{
			for (int j = 0; j < 4; j++)// j行
			{
				if (j == equip_y)
				{
					UiRenderer.drawButton(g, "", attrA[0] + 10, attrA[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), attrA[2] - 34,
							GameCanvas.font.getHeight() + 5, 2);
				} else {
					UiRenderer.drawButton(g, "", attrA[0] + 10, attrA[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), attrA[2] - 34,
							GameCanvas.font.getHeight() + 5, 3);
				}
				g.setColor(0x502105);
				// equipSetNames holds the four set names at 0..3 and their descriptions at 4..7,
				// so it needs at least 8 entries.
				g.drawString(equipSetNames[j], GameCanvas.centerX,
						12 + attrA[1] + j * (GameCanvas.font.getHeight() + 10),
						Graphics.TOP | Graphics.HCENTER);
			}
			// 画滑块
			UiRenderer.drawScrollBar(g, attrA[0] + attrA[2] - 20, 12 + attrA[1], 
					 attrA[3] + 30, attYpoint_index,
					 0, 1);
			// 画背景 竖版
			UiRenderer.drawPanel(g, 0xCB9940, attrA[0] + 10,
					  attrA[1] + attrA[3] + 60, attrA[2] - 20,
					 GameCanvas.height - attrA[1] - attrA[3] - 90, 1);
			drawWrappedText(g, equipSetNames[equip_y + 4], 
					 attrA[0] + 20, attrA[1] + attrA[3] + 65, 
					 attrA[2] - 50 - 5, GameCanvas.height - attrA[1]
							- attrA[3] - 100, 0x502105, false);
		} else if (type == 5) {
			for (int j = 0; j < Unit.counts[0]; j++)// j行
			{
				if (j == equip_y)
				{
					UiRenderer.drawButton(g, "", attrA[0] + 10, attrA[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), attrA[2] - 34,
							GameCanvas.font.getHeight() + 5, 2);
				} else {
					UiRenderer.drawButton(g, "", attrA[0] + 10, attrA[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), attrA[2] - 34,
							GameCanvas.font.getHeight() + 5, 3);
				}
				g.setColor(0x502105);
				// The unit's stats[7] is an index into texts.
				g.drawString("" + texts
						[Unit.slots[0][j].stats[7]],
						GameCanvas.centerX, 12 + attrA[1] + j
								* (GameCanvas.font.getHeight() + 10),
						Graphics.TOP | Graphics.HCENTER);
			}
			// 画滑块
			UiRenderer.drawScrollBar(g, attrA[0] + attrA[2] - 20, 12 + attrA[1], 
					 attrA[3] + 30, attYpoint_index,
					 0, 1);
			// 画背景 竖版
			UiRenderer.drawPanel(g, 0xCB9940, attrA[0] + 10,
					  attrA[1] + attrA[3] + 60, attrA[2] - 20,
					 GameCanvas.height - attrA[1] - attrA[3] - 90, 1);
			drawWrappedText(g, equipSetNames[equip_y], 
					 attrA[0] + 20, attrA[1] + attrA[3] + 65, 
					 attrA[2] - 50 - 5, GameCanvas.height - attrA[1]
							- attrA[3] - 100, 0x502105, false);
		}
		g.setColor(0x502105);
		g.drawString("" + Unit.state, GameCanvas.centerX - 10, GameCanvas.height
				- GameCanvas.font.getHeight() - 3, 0);
		arrowImg.drawFrameRef(g, 26, GameCanvas.centerX - 40,
				GameCanvas.height - GameCanvas.font.getHeight() - 3, false);
	}

	public static void adjustItemValues(int value) {
		// 循环遍历每个单位
		int allyCount = Unit.counts[0];
		for (int x = 0; x < allyCount; x++) {
			// 将stats[0]增加value
			Unit.slots[0][x].stats[0] += value;
			Unit.slots[0][x].updateStat(Unit.slots[0][x].stats[0] + 1);
			Unit.slots[0][x].refresh(false,true);
		}
	}

	/**
	 * 判断道具id是否有效
	 */
	public static boolean isValidItemId(int id) {
		// id is compared with byte values, so an id above 127 never matches.
		for (int i = 0; i < haveSkillID.length; i++) {
			if (haveSkillID[i] == id) {
				return true;
			}
		}
		return false;
	}

	// 保存 自动存档开关、isOpen 和存档级别
	public static void saveChargeRecord() {
		try {
			// 打开或创建记录存储
			RecordStore recordStore = RecordStore.openRecordStore("charge",
					true);

			// 准备一个字节数组输出流
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// 写入数据
			try {
				// The record is 4 bytes: two booleans, then a short. loadChargeRecord must read
				// them in this same order.
				dos.writeBoolean(autoSave);
				dos.writeBoolean(isOpen);
				dos.writeShort(lastSaveStage);
				UiRenderer.log("ISOPENastrict=" + isOpen);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 将输出流转换为字节数组
			byte[] data = baos.toByteArray();

			try {
				// If record 1 does not exist yet, setRecord throws a RecordStoreException
				// subclass. The record is then added instead, and in an empty store the first
				// added record gets ID 1.
				recordStore.setRecord(1, data, 0, data.length);
			} catch (RecordStoreException e) {
				// 失败就新建初始
				recordStore.addRecord(data, 0, data.length);
				e.printStackTrace();
			}

			// 关闭流
			try {
				baos.close();
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 读取 自动存档开关、isOpen 和存档级别
	public static void loadChargeRecord() {
		try {
			// 打开或创建记录存储
			RecordStore recordStore = RecordStore.openRecordStore(
					"charge", true);

			// With no saved record, the current static values stay as they are.
			if (recordStore.getNumRecords() == 0) {
				return;
			}

			// 读取记录存储中的数据
			try {
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				// 从记录中读取数据，并赋值给 全局变量
				autoSave = dis.readBoolean();
				isOpen = dis.readBoolean();
				lastSaveStage = dis.readShort();

				// 输出布尔值到后台
				UiRenderer.log("ISSAVE=" + autoSave);
				UiRenderer.log("ISOPENastrict=" + isOpen);

				// 关闭流
				try {
					bais.close();
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			recordStore.closeRecordStore();
			recordStore = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each of the first three characters uses three consecutive entries. The fourth uses only
	 * entries 9 and 10.
	 */
	static String[] charNames = { "唐", "三", "藏", "孙", "悟", "空", "猪",
			"八", "戒", "沙", "僧" };

	/**
	 * 画角色名字标签
	 **/
	public static void drawCharacterTab(Graphics g, int p) {
		g.setColor(0xEAC155);
		g.fillRoundRect(GameCanvas.centerX - 25, GameCanvas.height - 52, 22, 44, 5, 5);
		g.setColor(0x502105);
		g.drawRoundRect(GameCanvas.centerX - 25, GameCanvas.height - 52, 22, 44, 5, 5);
		g.setColor(0xffffff);
		g.drawRoundRect(GameCanvas.centerX - 25 - 1, GameCanvas.height - 52 - 1, 22 + 2, 44 + 2, 5, 5);

		// 人物名字，三个字
		if (p != 3)
		{
			// p must be 0..3. For p below 3, its name starts at charNames[p * 3].
			skill[3].drawText("" + charNames[p * 3], g, GameCanvas.centerX - 25 + 5, GameCanvas.height - 52 + 2, 0);
			skill[3].drawText("" + charNames[p * 3 + 1], g, GameCanvas.centerX - 25 + 5,
					GameCanvas.height - 52 + 2 + UiRenderer.lineHeight, 0);
			skill[3].drawText("" + charNames[p * 3 + 2], g, GameCanvas.centerX - 25 + 5,
					GameCanvas.height - 52 + 2 + UiRenderer.lineHeight * 2, 0);
		} // 两个字的名字
		else {
			// The two-character name is spaced wider apart to fill the same tab height.
			skill[3].drawText("" + charNames[9], g, GameCanvas.centerX - 25 + 5,
					GameCanvas.height - 52 + 7, 0);
			skill[3].drawText("" + charNames[10], g, GameCanvas.centerX - 25
					+ 5, GameCanvas.height - 52 + 22, 0);
		}

	}
}
