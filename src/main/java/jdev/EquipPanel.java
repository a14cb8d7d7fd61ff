package jdev;
final class EquipPanel extends BasePage { EquipPanel(GameCanvas g){super(g);} void paint(javax.microedition.lcdui.Graphics g){} void handleKey(int k,int a){} }
