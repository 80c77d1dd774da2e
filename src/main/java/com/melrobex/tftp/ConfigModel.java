/*
 * Runs a fixed sequence of TFTP write and read requests against the board at the context's IP
 * address. The sequence covers CPUs A and B and, when the context names a forward target other
 * than "0", CPUs C and D as well. The operation string picks the phases: any value other than "2"
 * runs a board check with an optional reset, a reconfiguration request and a sectored upload of
 * the .bin, .prm and .gfp files. Any value other than "1" runs the phase that restores the REPROG
 * safety flags and requests upload status B. One Packet is refilled before each new Transfer, and
 * each wrq or rrq reply string is compared against TRUE, ERROR, RETRY or RECURSIVE. Progress
 * messages and a final finish message go onto the inherited queue.
 */
package com.melrobex.tftp;

import com.melrobex.entity.Context;
import com.melrobex.entity.Packet;
import com.melrobex.io.ReadFile;
import com.melrobex.log4j.LoggingUtil;
import com.melrobex.socket.data.EnumUpperMsgType;
import com.melrobex.socket.data.UpperMsg;
import com.melrobex.util.ByteUtil;
import com.melrobex.util.FileUtil;

import java.net.InetAddress;

/**
 * PATH, queue, getModuleId, getStatus, reprog, checkStatus and getNum are used here but not
 * declared in this class, so they come from TftpRequestModule or its ancestors.
 */
public class ConfigModel extends TftpRequestModule {

	@Override
	public void start(Context context) {
		int lruA = ByteUtil.getByteLru(context.getLru());
		int lruB = ByteUtil.getByteLru(context.getTranspond());
		int moduleId = getModuleId(context.getLru());
		
		// Each module gets two consecutive node ids, and each node gets a port 20 apart from the
		// next; for example, moduleId 3 gives nodes 6 and 7 and VIV ports 1024+120=1144 and
		// 1024+140=1164.
		int nodeIdA = moduleId * 2 ,nodeIdB = moduleId * 2 + 1;
		int desPortA = 1024 + 20 * nodeIdA ,desPortB = 1024 + 20 * nodeIdB;
		// The C and D ports stay 0 unless forwarding is on, and they are only read inside the
		// forward branches.
		int desPortC = 0 ,desPortD = 0;
		
		byte[] nodeA = new byte[1];
		byte[] nodeC = new byte[1] , nodeB =new byte[1];
		byte[] nodeD = new byte[1];
		
		// These one-byte arrays are the payload of the cop_v001_open writes; the cast keeps only
		// the low 8 bits of the node id.
		nodeA[0] = (byte)nodeIdA;
		nodeB[0] = (byte)nodeIdB;
		
		boolean forward = false;
		
		// Transpond "0" means no forward target. moduleId is overwritten here, but the A/B node
		// ids and ports have already been computed, so they keep the values of the context's own
		// LRU.
		if(!context.getTranspond().equals("0")) {
			LoggingUtil.info("LRU", "Forward to " + context.getTranspond());
			moduleId = getModuleId(context.getTranspond());
			int nodeIdC = moduleId * 2 ,nodeIdD = moduleId * 2 + 1;
			desPortC = 1024 + 20 * nodeIdC ;
			desPortD = 1024 + 20 * nodeIdD;			
			nodeC[0] = (byte)nodeIdC;
			nodeD[0] = (byte)nodeIdD;
			forward = true;
		}

		
		// getConfig is called again for every reconfiguration request, so the CPU A and CPU C
		// requests each read the config afresh.
		ReadFile readFile = new ReadFile();
		try {
			// A host that cannot be resolved throws here, which skips every transfer and falls
			// through to the catch, after which the finish message is still queued.
			InetAddress destAddr = InetAddress.getByName(context.getIp());
			// This one Packet is shared by every step, so each step sets every field it relies on
			// before building a Transfer; a field left unset would keep the previous step's value.
			Packet packet = new Packet();
			String message;
			Transfer transferA;
			packet.setDestAddr(destAddr);
			packet.setServerPath(PATH);
			packet.setTestName(context.getName());
			
			// Operation "1" runs only this phase, "2" runs only the restore phase below, and any
			// other value runs both in order.
			if(!context.getOperation().equals("2")) {//board check, reset if needed, then configuration upload
				//open IP
				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)2);
				packet.setFileName("cop_v001_open");
				packet.setFileContent(nodeA);
				packet.setMessage("open access to CPU A");
				packet.setRetryNum(10);
				packet.setWaitTime(20000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)2);
				packet.setFileName("cop_v001_open");
				packet.setFileContent(nodeB);
				packet.setMessage("open access to CPU B");
				packet.setRetryNum(10);
				packet.setWaitTime(20000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				//open session
				packet.setDestPort(desPortA);//VIV PORT
				packet.setOpcode((short)1);
				packet.setFileName("viv_v001_oHDGB45G6");
				packet.setFileContent(null);
				packet.setMessage("Open a vivisection session on CPU A");
				packet.setRetryNum(3);
				packet.setWaitTime(40000);
				transferA = new Transfer(packet);
				message = transferA.rrq();
				// The first 8 characters of a successful reply serve as the session id for the
				// following requests. On ERROR or RETRY the reply string itself is kept, and an
				// error is logged.
				if(!message.equals("ERROR") && !message.equals("RETRY")) {
					message = message.substring(0, 8);
				} else {
					LoggingUtil.error("session error");
				}
				String sessionA = message;
				
				packet.setDestPort(desPortB);//VIV PORT
				packet.setOpcode((short)1);
				packet.setFileName("viv_v001_oG5OSJ5SL");
				packet.setFileContent(null);
				packet.setMessage("Open a vivisection session on CPU B");
				packet.setRetryNum(3);
				packet.setWaitTime(40000);
				transferA = new Transfer(packet);
				message = transferA.rrq();
				if(!message.equals("ERROR") && !message.equals("RETRY")) {
					message = message.substring(0, 8);
				} else {
					LoggingUtil.error("get session error");
				}
				String sessionB = message;
				
				//check status
				packet.setDestPort(desPortA);//VIV PORT
				packet.setOpcode((short)1);
				// The status file name is built from the lowercased session id; the first 8
				// characters of the reply are then passed to getStatus.
				packet.setFileName("viv_v001_i" + sessionA.toLowerCase());
				packet.setFileContent(null);
				packet.setMessage("Get board information on CPU A");
				packet.setRetryNum(3);
				packet.setWaitTime(3000);
				transferA = new Transfer(packet);
				message = transferA.rrq();
				if(!message.equals("ERROR") && !message.equals("RETRY")) {
					message = message.substring(0, 8);
				} else {
					LoggingUtil.error("data error");
				}
				String dataA = message;
				
				packet.setDestPort(desPortB);//VIV PORT
				packet.setOpcode((short)1);
				packet.setFileName("viv_v001_i" + sessionB.toLowerCase());
				packet.setFileContent(null);
				packet.setMessage("Get board information on CPU B");
				packet.setRetryNum(3);
				packet.setWaitTime(3000);
				transferA = new Transfer(packet);
				message = transferA.rrq();
				if(!message.equals("ERROR") && !message.equals("RETRY")) {
					message = message.substring(0, 8);
				} else {
					LoggingUtil.error("data error");
				}
				String dataB = message;
				
				// The status flags of both CPUs go to reprog, whose boolean result decides whether
				// A and B are reset below; the last argument is false for A/B and true for the
				// forwarded C/D pair.
				int flagA = getStatus(dataA,"A");
				int flagB = getStatus(dataB,"B");
				boolean reboot = reprog(flagA,flagB,packet,sessionA,sessionB,desPortA,desPortB,false);
				
				// C and D go through the same open, session, status and reprog steps on their own
				// node bytes and ports. Their reset happens inside this block, before the A/B
				// reset.
				if(forward){
					packet.setDestPort(69);//TFTP PORT
					packet.setOpcode((short)2);
					packet.setFileName("cop_v001_open");
					packet.setFileContent(nodeC);
					packet.setMessage("open access to CPU C");
					packet.setRetryNum(10);
					packet.setWaitTime(20000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(69);//TFTP PORT
					packet.setOpcode((short)2);
					packet.setFileName("cop_v001_open");
					packet.setFileContent(nodeD);
					packet.setMessage("open access to CPU D");
					packet.setRetryNum(10);
					packet.setWaitTime(20000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					//open session
					packet.setDestPort(desPortC);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_oHDGB45G6");
					packet.setFileContent(null);
					packet.setMessage("Open a vivisection session on CPU C");
					packet.setRetryNum(3);
					packet.setWaitTime(40000);
					transferA = new Transfer(packet);
					message = transferA.rrq();
					if(!message.equals("ERROR") && !message.equals("RETRY")) {
						message = message.substring(0, 8);
					} else {
						LoggingUtil.error("get session error");
					}
					String sessionC = message;
					
					packet.setDestPort(desPortD);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_oG5OSJ5SL");
					packet.setFileContent(null);
					packet.setMessage("Open a vivisection session on CPU D");
					packet.setRetryNum(3);
					packet.setWaitTime(40000);
					transferA = new Transfer(packet);
					message = transferA.rrq();
					if(!message.equals("ERROR") && !message.equals("RETRY")) {
						message = message.substring(0, 8);
					} else {
						LoggingUtil.error("get session error");
					}
					String sessionD = message;
					
					//check status
					packet.setDestPort(desPortC);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_i" + sessionC.toLowerCase());
					packet.setFileContent(null);
					packet.setMessage("Get board information on CPU C");
					packet.setRetryNum(3);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.rrq();
					if(!message.equals("ERROR") && !message.equals("RETRY")) {
						message = message.substring(0, 8);
					} else {
						LoggingUtil.error("data error");
					}
					String dataC = message;					
					
					packet.setDestPort(desPortD);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_i" + sessionD.toLowerCase());
					packet.setFileContent(null);
					packet.setMessage("Get board information on CPU D");
					packet.setRetryNum(3);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.rrq();
					if(!message.equals("ERROR") && !message.equals("RETRY")) {
						message = message.substring(0, 8);
					} else {
						LoggingUtil.error("data error");
					}
					String dataD = message;
					
					int flagC = getStatus(dataC,"C");
					int flagD = getStatus(dataD,"D");
					boolean rebootForward = reprog(flagC,flagD,packet,sessionC,sessionD,desPortC,desPortD,true);
					if(rebootForward) {
						packet.setDestPort(desPortC);//VIV PORT
						packet.setOpcode((short)2);
						// Unlike the status request, the reset file name uses the session id
						// without lowercasing it, and the payload is an empty byte array.
						packet.setFileName("viv_v001_r" + sessionC);
						packet.setFileContent("".getBytes());
						packet.setMessage("Reset CPU C");
						packet.setRetryNum(3);
						packet.setWaitTime(3000);
						transferA = new Transfer(packet);
						message = transferA.wrq();
						if(!message.equals("TRUE")) {
							LoggingUtil.error("wrq error!");
						}
						
						packet.setDestPort(desPortD);//VIV PORT
						packet.setOpcode((short)2);
						packet.setFileName("viv_v001_r" + sessionD);
						packet.setFileContent("".getBytes());
						packet.setMessage("Reset CPU D");
						packet.setRetryNum(3);
						packet.setWaitTime(3000);
						transferA = new Transfer(packet);
						message = transferA.wrq();
						if(!message.equals("TRUE")) {
							LoggingUtil.error("wrq error!");
						}
					}
				}
				
				if(reboot) {
					packet.setDestPort(desPortA);//VIV PORT
					packet.setOpcode((short)2);
					packet.setFileName("viv_v001_r" + sessionA);
					packet.setFileContent("".getBytes());
					packet.setMessage("Reset CPU A");
					packet.setRetryNum(3);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(desPortB);//VIV PORT
					packet.setOpcode((short)2);
					packet.setFileName("viv_v001_r" + sessionB);
					packet.setFileContent("".getBytes());
					packet.setMessage("Reset CPU B");
					packet.setRetryNum(3);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					LoggingUtil.info("SLEEP", "reset sleep 40 seconds");
					// The 40 second pause follows only an A/B reset; a reset of C and D alone is
					// not followed by any pause.
					Thread.sleep(40000);
				}
								
				//TFTP update
				
				//open IP
				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)2);
				packet.setFileName("cop_v001_open");
				packet.setFileContent(nodeA);
				packet.setMessage("open access to CPU A");
				packet.setRetryNum(10);
				packet.setWaitTime(20000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				//update Type Reconf
				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)2);
				packet.setFileName("ULC_v001_Request");
				// The reconfiguration request carries the config bytes built by ReadFile from the
				// context.
				packet.setFileContent(readFile.getConfig(context));
				packet.setMessage("Update type Reconf");
				packet.setRetryNum(10);
				packet.setWaitTime(2000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				//get gidStatus
				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)1);
				packet.setFileName("ULC_v001_Status_INIT");
				packet.setFileContent(null);
				packet.setMessage("Get status on CPU A");
				packet.setRetryNum(10);
				packet.setWaitTime(2000);
				String gidStatus;
				
				// Polls the INIT status up to 10 times with 2 seconds between attempts and stops
				// at the first reply that is not ERROR, RETRY or RECURSIVE, which checkGid then
				// parses.
				for(int i = 0 ; i < 10 ; i++){
					transferA = new Transfer(packet);
					gidStatus = transferA.rrq();
					// RETRY is logged as an error on any attempt, but ERROR only on the tenth;
					// RECURSIVE just causes a warning and another attempt.
					if(gidStatus.equals("ERROR") || gidStatus.equals("RETRY") || gidStatus.equals("RECURSIVE")){
						if(gidStatus.equals("RETRY")) {
							LoggingUtil.error("read gidStatus RETRY 10 Times");
						}
						if(i == 9 && gidStatus.equals("ERROR")) {
							LoggingUtil.error("read gidStatus error 10 Times");
						}
						LoggingUtil.warn("read gidStatus error" + (i+1));
						Thread.sleep(2000);
					} else {
						checkGid(gidStatus);
						break;
					}
				}
				
				packet.setDestPort(69);//TFTP PORT
				// The three files are laid out in one run of numbered sectors: bin sectors come
				// first, prm sectors start after the bin ones, and gfp sectors after the prm ones.
				int prmBegin, gfpBegin, sectorSize = 64*1024;
				byte[] binFile = FileUtil.getBytesByFile(context.getCpuPath() + ".bin");
				byte[] prmFile = FileUtil.getBytesByFile(context.getCpuPath() + ".prm");
				// For example, if getNum gives 3 for the bin and 1 for the prm, then prmBegin is 3
				// and gfpBegin is 4, so bin goes to sectors 1 to 3, prm to sector 4 and gfp from
				// sector 5.
				prmBegin = getNum(binFile.length, sectorSize);
				gfpBegin = prmBegin + getNum(prmFile.length, sectorSize);
				// uploadSector does not set the port, so the port set just above (69) carries all
				// three uploads. gfpBegin + 1 is the total used as the denominator of the progress
				// percentage.
				uploadSector(binFile, 0 ,packet, gfpBegin + 1, sectorSize, lruA);
				uploadSector(prmFile, prmBegin, packet, gfpBegin + 1, sectorSize, lruA);
				byte[] gfpFile = FileUtil.getBytesByFile(context.getCpuPath() + ".gfp");
				uploadSector(gfpFile, gfpBegin, packet, gfpBegin + 1, sectorSize, lruA);

				// The forward upload opens access only for CPU C and sends the reconfiguration,
				// status and sector requests to desPortC instead of 69. It reuses the file bytes
				// already read and reports progress under lruB.
				if(forward) {
					packet.setDestPort(69);//TFTP PORT
					packet.setOpcode((short)2);
					packet.setFileName("cop_v001_open");
					packet.setFileContent(nodeC);
					packet.setMessage("open access to CPU C");
					packet.setRetryNum(10);
					packet.setWaitTime(20000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(desPortC);
					packet.setOpcode((short)2);
					packet.setFileName("ULC_v001_Request");
					packet.setFileContent(readFile.getConfig(context));
					packet.setMessage("Update type Reconf");
					packet.setRetryNum(10);
					packet.setWaitTime(2000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(desPortC);
					packet.setOpcode((short)1);
					packet.setFileName("ULC_v001_Status_INIT");
					packet.setFileContent(null);
					packet.setMessage("Get status on CPU C");
					packet.setRetryNum(10);
					packet.setWaitTime(2000);
					
					for(int i = 0 ; i < 10 ; i++){
						transferA = new Transfer(packet);
						gidStatus = transferA.rrq();
						if(gidStatus.equals("ERROR") || gidStatus.equals("RETRY") || gidStatus.equals("RECURSIVE")){
							// This loop logs an error on the tenth attempt or on any RETRY, and it
							// warns on every failed attempt.
							if(i == 9 || gidStatus.equals("RETRY")) {
								LoggingUtil.error("read gidStatus error forward");
							}
							LoggingUtil.warn("retry read gidStatus forward");
							Thread.sleep(2000);
						} else {
							checkGid(gidStatus);
							break;
						}
					}

					// The port is set to desPortC before the uploads because uploadSector sends to
					// whatever port the packet already holds.
					packet.setDestPort(desPortC);
					uploadSector(binFile, 0 ,packet, gfpBegin + 1, sectorSize, lruB);
					uploadSector(prmFile, prmBegin, packet, gfpBegin + 1, sectorSize, lruB);
					uploadSector(gfpFile, gfpBegin, packet, gfpBegin + 1, sectorSize, lruB);
				}
			}
			
			// This phase runs for every operation except "1", and it always reopens access and
			// opens new sessions, so it does not depend on sessions from the phase above.
			if(!context.getOperation().equals("1")) {//restore REPROG safety flags and request upload status B
				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)2);
				packet.setFileName("cop_v001_open");
				packet.setFileContent(nodeA);
				packet.setMessage("open access to CPU A");
				packet.setRetryNum(10);
				packet.setWaitTime(20000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)2);
				packet.setFileName("cop_v001_open");
				packet.setFileContent(nodeB);
				packet.setMessage("open access to CPU B");
				packet.setRetryNum(10);
				packet.setWaitTime(20000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				packet.setDestPort(desPortA);//VIV PORT
				packet.setOpcode((short)1);
				packet.setFileName("viv_v001_oHDGB45G6");
				packet.setFileContent(null);
				packet.setMessage("Open a vivisection session on CPU A");
				// Session opening here uses 40 retries with a 3 second wait, where the first phase
				// uses 3 retries with a 40 second wait.
				packet.setRetryNum(40);
				packet.setWaitTime(3000);
				transferA = new Transfer(packet);
				message = transferA.rrq();
				if(!message.equals("ERROR") && !message.equals("RETRY")) {
					message = message.substring(0, 8);
				} else {
					LoggingUtil.error("session error");
				}
				String sessionA = message;
				
				packet.setDestPort(desPortB);//VIV PORT
				packet.setOpcode((short)1);
				packet.setFileName("viv_v001_oG5OSJ5SL");
				packet.setFileContent(null);
				packet.setMessage("Open a vivisection session on CPU B");
				packet.setRetryNum(40);
				packet.setWaitTime(3000);
				transferA = new Transfer(packet);
				message = transferA.rrq();
				if(!message.equals("ERROR") && !message.equals("RETRY")) {
					message = message.substring(0, 8);
				} else {
					LoggingUtil.error("session error");
				}
				String sessionB = message;
				
				packet.setDestPort(desPortA);//VIV PORT
				packet.setOpcode((short)2);
				// The restore-flag file name appends a fixed suffix to the session id. C reuses
				// A's suffix and D reuses B's.
				packet.setFileName("viv_v001_l" + sessionA + "4F8B0E65");
				packet.setFileContent("".getBytes());
				packet.setMessage("Restore REPROG safety flag on CPU A");
				packet.setRetryNum(6);
				packet.setWaitTime(3000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				packet.setDestPort(desPortB);//VIV PORT
				packet.setOpcode((short)2);
				packet.setFileName("viv_v001_l" + sessionB + "4F5F4096");
				packet.setFileContent("".getBytes());
				packet.setMessage("Restore REPROG safety flag on CPU B");
				packet.setRetryNum(6);
				packet.setWaitTime(3000);
				transferA = new Transfer(packet);
				message = transferA.wrq();
				if(!message.equals("TRUE")) {
					LoggingUtil.error("wrq error!");
				}
				
				packet.setDestPort(desPortA);//VIV PORT
				packet.setOpcode((short)1);
				packet.setFileName("viv_v001_s" + sessionA);
				packet.setFileContent(null);
				packet.setMessage(" Get command status for CPU A");
				packet.setRetryNum(6);
				packet.setWaitTime(3000);
				// The status packet is prepared here but handed to the inherited checkStatus
				// instead of being sent through a Transfer in this method.
				checkStatus(packet);
				
				packet.setDestPort(desPortB);//VIV PORT
				packet.setOpcode((short)1);
				packet.setFileName("viv_v001_s" + sessionB);
				packet.setFileContent(null);
				packet.setMessage(" Get command status for CPU B");
				packet.setRetryNum(6);
				packet.setWaitTime(3000);
				checkStatus(packet);
				
				if(forward) {
					packet.setDestPort(69);//TFTP PORT
					packet.setOpcode((short)2);
					packet.setFileName("cop_v001_open");
					packet.setFileContent(nodeC);
					packet.setMessage("open access to CPU C");
					packet.setRetryNum(10);
					packet.setWaitTime(20000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(69);//TFTP PORT
					packet.setOpcode((short)2);
					packet.setFileName("cop_v001_open");
					packet.setFileContent(nodeD);
					packet.setMessage("open access to CPU D");
					packet.setRetryNum(10);
					packet.setWaitTime(20000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(desPortC);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_oHDGB45G6");
					packet.setFileContent(null);
					packet.setMessage("Open a vivisection session on CPU C");
					packet.setRetryNum(40);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.rrq();
					if(!message.equals("ERROR") && !message.equals("RETRY")) {
						message = message.substring(0, 8);
					} else {
						LoggingUtil.error("session error");
					}
					String sessionC = message;
					
					packet.setDestPort(desPortD);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_oG5OSJ5SL");
					packet.setFileContent(null);
					packet.setMessage("Open a vivisection session on CPU D");
					packet.setRetryNum(40);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.rrq();
					if(!message.equals("ERROR") && !message.equals("RETRY")) {
						message = message.substring(0, 8);
					} else {
						LoggingUtil.error("session error");
					}
					String sessionD = message;
					
					packet.setDestPort(desPortC);//VIV PORT
					packet.setOpcode((short)2);
					packet.setFileName("viv_v001_l" + sessionC + "4F8B0E65");
					packet.setFileContent("".getBytes());
					packet.setMessage("Restore REPROG safety flag on CPU C");
					packet.setRetryNum(6);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(desPortD);//VIV PORT
					packet.setOpcode((short)2);
					packet.setFileName("viv_v001_l" + sessionD + "4F5F4096");
					packet.setFileContent("".getBytes());
					packet.setMessage("Restore REPROG safety flag on CPU D");
					packet.setRetryNum(6);
					packet.setWaitTime(3000);
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(!message.equals("TRUE")) {
						LoggingUtil.error("wrq error!");
					}
					
					packet.setDestPort(desPortC);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_s" + sessionC);
					packet.setFileContent(null);
					packet.setMessage(" Get command status for CPU C");
					packet.setRetryNum(6);
					packet.setWaitTime(3000);
					checkStatus(packet);
					
					packet.setDestPort(desPortD);//VIV PORT
					packet.setOpcode((short)1);
					packet.setFileName("viv_v001_s" + sessionD);
					packet.setFileContent(null);
					packet.setMessage(" Get command status for CPU D");
					packet.setRetryNum(6);
					packet.setWaitTime(3000);
					checkStatus(packet);
				}
				
				// The single byte 0x01 is the payload of every Status_B write, for CPU A and for
				// the forward target.
				byte[] code = new byte[1];
				code[0] = 0x01;

				packet.setDestPort(69);//TFTP PORT
				packet.setOpcode((short)2);
				packet.setFileName("ULC_v001_Status_B");
				packet.setFileContent(code);
				packet.setMessage("get upload status B");
				packet.setRetryNum(10);
				packet.setWaitTime(2000);
				
				// Writes Status_B up to 10 times with a 2 second pause after each attempt that
				// does not return TRUE, and stops as soon as a write returns TRUE.
				for(int i = 0 ; i < 10 ; i++){
					transferA = new Transfer(packet);
					message = transferA.wrq();
					if(message.equals("TRUE")){
						break;
					}
					LoggingUtil.warn("retry get upload status B!");
					// The error is logged on the tenth attempt or whenever the reply is RETRY; any
					// other non-TRUE reply only produces the warning above.
					if(i == 9 || message.equals("RETRY")) {
						LoggingUtil.error("get upload data error");
					}
					Thread.sleep(2000);
				}

				if(forward){
					packet.setDestPort(desPortC);
					packet.setOpcode((short)2);
					packet.setFileName("ULC_v001_Status_B");
					packet.setFileContent(code);
					packet.setMessage("get forward upload status B");
					packet.setRetryNum(10);
					packet.setWaitTime(2000);
					
					for(int i = 0 ; i < 10 ; i++){
						transferA = new Transfer(packet);
						message = transferA.wrq();
						if(message.equals("TRUE")){
							break;
						}
						LoggingUtil.warn("retry get forward upload status B!");
						if(i == 9 || message.equals("RETRY")) {
							LoggingUtil.error("get forward upload data error");
						}
						Thread.sleep(2000);
					}
	
				}
				
			}
		} catch(Exception e){
			// Any exception ends the remaining steps but not the method: the code below still
			// builds and queues the finish message.
			e.printStackTrace();
			LoggingUtil.error("IOException");

		}
		// Operation must parse as an int at this point; for example, "1" gives 21, "2" gives 22
		// and "0" gives 20.
		int result = 20 + Integer.parseInt(context.getOperation());
		// The finish message is tagged with the forward LRU when forwarding was on, and with the
		// context's own LRU otherwise.
		UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_finish.getValue(), 0, forward ? lruB : lruA, result, "");
		queue.offer(upperMsg);
		// Success is logged whenever this line is reached, including after a caught exception.
		LoggingUtil.info("Result", "Success");

	}

	/**
	 * Uploads one file as numbered sectors to the port already set in the packet. After each
	 * sector it queues a progress message and then polls Status_A until the reply starts with
	 * "00".
	 */
	private void uploadSector(byte[] file, int begin, Packet packet,
			int total, int sectorSize, int lru) throws Exception {
		String message;
		// The sector count comes from the same getNum call used for the layout in start, which
		// keeps sector numbers in line with prmBegin and gfpBegin.
		int sectors = getNum(file.length, sectorSize);
		for(int i = 1 ; i <= sectors ;i++){
			// incise is called with a 1-based sector index, because the loop runs from 1 to
			// sectors inclusive.
			byte[] fileContent = FileUtil.incise(file,i , sectorSize);
			packet.setOpcode((short)2);
			// Sector names add begin to the local index; for example, with begin 3 the first
			// sector of this file is sent as ULC_v001_Sector_4.
			packet.setFileName("ULC_v001_Sector_" + (i+begin));
			packet.setFileContent(fileContent);
			packet.setMessage("Uploading bin sector " + i);
			packet.setRetryNum(10);
			packet.setWaitTime(2000);
			Transfer transferA = new Transfer(packet);
			message = transferA.wrq();
			if(!message.equals("TRUE")) {
				LoggingUtil.error("wrq error!");
			}
			
			LoggingUtil.info("TFTP", "Uploading sector " + (i+begin) +"/" + total);
			// The percentage uses integer division; for example, sector 2 of total 5 gives 2*100/5
			// = 40, and sector 3 of total 7 gives 300/7 = 42.
			UpperMsg upperMsg = new UpperMsg(EnumUpperMsgType.msg_progress.getValue(), (i+begin)*100/total,lru, 0x15, "");
			queue.offer(upperMsg);

			// The packet is switched to a read of Status_A. The next loop pass sets opcode, name
			// and content back for the following sector.
			packet.setOpcode((short)1);
			packet.setFileName("ULC_v001_Status_A");
			packet.setFileContent(null);
			packet.setMessage("get upload status A");
			packet.setRetryNum(10);
			packet.setWaitTime(3000);
			
			// Polls Status_A up to 10 times. ERROR causes a 2 second pause and another try, a
			// reply starting with "00" ends the poll, and any other reply is logged and retried at
			// once.
			for(int j = 0 ; j < 10 ; j++){
				transferA = new Transfer(packet);
				message = transferA.rrq();
				LoggingUtil.info("StatusA", message);
				if("ERROR".equals(message)) {
					LoggingUtil.warn("retry get upload data");
					Thread.sleep(2000);
				} else if("00".equals(message.substring(0, 2))){
					break;
				} else {
					LoggingUtil.error("get upload status A error");
				}
				
				// Reached only if the tenth attempt did not break out of the loop, so the upload
				// goes on to the next sector anyway.
				if(j == 9) {
					LoggingUtil.error("get upload data error");
				}
			}
		}
	}

	/**
	 * Expects a reply of at least 34 characters: a two-character gid, followed by four 8-character
	 * freshness fields at offsets 2, 10, 18 and 26.
	 */
	private void checkGid(String gidStatus) {
		String gid = gidStatus.substring(0, 2);
		// A gid other than "01" is logged as an error, but the freshness fields are still logged
		// and the caller carries on.
		if(!gid.equals("01")) {
			LoggingUtil.error("gid status check error!");
		}
		LoggingUtil.info("reconf", "reconfFreshnessLocal:" + gidStatus.substring(2, 10));
		LoggingUtil.info("reconf", "reconfFreshnessRemote:" + gidStatus.substring(10, 18));
		LoggingUtil.info("reconf", "reconfTargetFreshnessLocal:" + gidStatus.substring(18, 26));
		LoggingUtil.info("reconf", "reconfTargetFreshnessRemote:" + gidStatus.substring(26, 34));
	}

}
