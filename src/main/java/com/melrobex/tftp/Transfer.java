/*
 * Runs one TFTP transfer over UDP in octet mode, using the settings copied from a Packet. rrq
 * downloads a file and returns its data as text. wrq uploads fileContent and returns "TRUE". Both
 * can instead return "RETRY", "RECURSIVE" or "ERROR". Each call opens its own socket through
 * getSocket, which skips configured local ports and port ranges, and closes it when the call ends.
 * Both first send the request to the packet's port, then switch destPort to the port the server
 * answers from. Buffers, ports and counters are instance fields that both methods share.
 */
package com.melrobex.tftp;

import com.melrobex.entity.Packet;
import com.melrobex.log4j.LoggingUtil;
import com.melrobex.util.FileUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

class Transfer extends Tftp {
	/**
	 * Each buffer holds a 4-byte header (opcode plus block number or error code) and up to 512
	 * data bytes.
	 */
	private byte[] rcvBuffer;
	private byte[] sndBuffer;
	private byte[] dataBuffer;
	private byte[] ackBuffer;
	
	private InetAddress destAddr;
	/**
	 * Starts as the port the request goes to and is replaced by the server's reply port once the
	 * request is answered.
	 */
	private int destPort;
	/**
	 * Keeps the request port so that a restarted upload sends its new request there again.
	 */
	private int oldPort;
	private short opcode;
	private String fileName;
	private byte[] fileContent;
	private String message;
	private int retryNum;
	private int waitTime;
	/**
	 * Offset added past the end of a reserved range. It grows on each collision and is kept across
	 * getSocket calls.
	 */
	private int portNum = 1;
	/**
	 * Counts wrq restarts caused by block 1 retries. It is reset to 0 on success and only changes
	 * which message is logged.
	 */
	private int recursive = 0;
	private String testName;

	Transfer(Packet packet){
		destAddr = packet.getDestAddr();
		destPort = packet.getDestPort();
		oldPort = packet.getDestPort();
		opcode = packet.getOpcode();
		message = packet.getMessage();
		fileName = packet.getFileName();
		fileContent = packet.getFileContent();
		retryNum = packet.getRetryNum();
		waitTime = packet.getWaitTime();
		rcvBuffer = new byte[516];
		sndBuffer = new byte[516];
		dataBuffer = new byte[516];
		ackBuffer = new byte[516];
		testName = packet.getTestName();
	}
	/**
	 * file download
	 * @return down content, or "RETRY", "RECURSIVE" or "ERROR"
	 * @throws IOException
	 */
	String rrq() throws IOException{
		if(testName != null && fileName.contains(testName)) {
			testFlag = true;
		}

		LoggingUtil.info("TFTP", message);

		try (DatagramSocket subSocket = getSocket()) {
			DatagramPacket subPacket = new DatagramPacket(rcvBuffer,516,destAddr,destPort);
			subSocket.setSoTimeout(waitTime);


			int rcvlen = 0;
			StringBuilder result = new StringBuilder();
		
			request:
			while(!Thread.interrupted()){
				setOpcode(sndBuffer, opcode);
				setFilename(sndBuffer, fileName);
				setMod(sndBuffer, "octet");
				// Length is the 2-byte opcode, the name, a zero byte, "octet" and a zero byte; for
				// "a.txt" that is 5+4+5 = 14.
				int len = fileName.getBytes().length+4+"octet".length();
				/* send rrq request and wait for first datagram */
				for (int i = 0; i < retryNum && !Thread.interrupted() ; i++) {
					if(i>0){
						LoggingUtil.info("TFTP",message+":Retry: "	+ i);
					}
					sendPacket(subSocket, subPacket, sndBuffer, len);

					/* receive packet after send */
					try {
						// rcvlen keeps the length of the first DATA datagram, which the code after
						// the request loop uses.
						rcvlen = receivePacket(subSocket,subPacket,rcvBuffer);
						LoggingUtil.info("PORT",subPacket.getPort());

					} catch (Exception e) {
						if(i==retryNum-1){
							LoggingUtil.warn("RRQ receive data timeout!");
							return "RETRY";
						}
						continue ;


					}

					// 3 is DATA, which answers the request; 5 is ERROR.
					switch(getOpcode(rcvBuffer)){
					case 3:
						// Acks go to the port the server replied from, not the port the request
						// was sent to.
						destPort = subPacket.getPort();
						break request;
					case 5:
					
						// The error code is read from the header bytes where a block number would
						// sit.
						String errorCode = String.valueOf(getBlknum(rcvBuffer));
						LoggingUtil.info("warning","error code:"+errorCode+",error message:"+getErrMessage(rcvBuffer));
						switch(errorCode){
						case "0":
							if(i==retryNum-1){
								LoggingUtil.warn("RRQ receive data timeout!(error code "+errorCode+")");
							      return "RETRY";
							}
							// Receiving overwrote the packet's port with the sender's, so it is
							// set back before the request is resent.
							subPacket.setPort(destPort);
							continue;
						case "1":
							// service is never reset here; from its third increment the log
							// message becomes an error.
							service++;
							if(service>=3){
								LoggingUtil.error(message+":service recursive call 3 times!");
							}else{
								LoggingUtil.info("WRQ",message+":service recursive call "+service+" times!");
							}
							return "RECURSIVE";
							default:return "ERROR";

						}
					// Any other opcode makes the next try resend the request. If every try ends
					// this way, the outer loop starts a fresh round of retryNum tries.
					default:
						LoggingUtil.error("error opcode:"+getOpcode(rcvBuffer)+"=="+"buffer:"+Arrays.toString(rcvBuffer));
					}


				}
			}


			subPacket = new DatagramPacket(ackBuffer, 516,destAddr,destPort);
			subSocket.setSoTimeout(waitTime);
			int blknum = 1;
			int timeouts = 0;

			setOpcode(ackBuffer, (short) 4);
			setBlknum(ackBuffer, blknum);
			// Block 1 is acknowledged before its data is appended.
			sendPacket(subSocket, subPacket, ackBuffer, 4);

			String data = getData(rcvBuffer);
			// Appends two characters of getData's string per payload byte: a 516-byte datagram
			// adds 1024 characters, and an empty block adds none.
			if(rcvlen>4){result.append(data, 0, (rcvlen-4)*2);}
			while(!Thread.interrupted()){
				blknum++;
				// A datagram shorter than 516 is the last block. For a 1000-byte file, blocks
				// arrive as 516 and 492 bytes, and the loop stops after acking block 2.
				if(rcvlen < 516){
					break;
				}

				try {
					rcvlen = receivePacket(subSocket,subPacket,rcvBuffer);
				} catch (IOException e) {
					// Only a timeout, recognized by its message text, is retried; any other
					// IOException leaves the method.
					if("Receive timed out".equalsIgnoreCase(e.getMessage())){
						if(++timeouts == retryNum){
							LoggingUtil.warn("RRQ receive data timeout!");
							return "RETRY";
						}
						//ack the last block again and wait for the same block
						blknum--;
						sendPacket(subSocket,subPacket,ackBuffer,4);
						continue;
					}else{
						throw e;
					}

				}

				switch(getOpcode(rcvBuffer)){
				case 3 : 
					// A repeat of the previous block means its ack was lost, so the ack is sent
					// again without taking the data.
					if(getBlknum(rcvBuffer) == blknum-1){//the last block sent again: ack it again
						blknum--;
						sendPacket(subSocket,subPacket,ackBuffer,4);
						continue;
					}
					// The timeout count starts over only when a new block arrives.
					timeouts = 0;
					break;
				case 5:
					LoggingUtil.info("warning","error code:"+getBlknum(rcvBuffer)+",error message:"+getErrMessage(rcvBuffer));
					return "ERROR";
				// Other opcodes are logged but still acked and appended below.
				default:
					LoggingUtil.error("error opcode:"+getOpcode(rcvBuffer)+"=="+"buffer:"+Arrays.toString(rcvBuffer));
				}
				subPacket = new DatagramPacket(ackBuffer, 516,destAddr,destPort);
				subSocket.setSoTimeout(waitTime);
				setOpcode(ackBuffer, (short) 4);
				setBlknum(ackBuffer, blknum);
				sendPacket(subSocket,subPacket,ackBuffer,4);

				data = getData(rcvBuffer);
				if(rcvlen>4){result.append(data, 0, (rcvlen-4)*2);}
			}

			return result.toString();
		}
	}
	/**
	 * file upload
	 * @return  "TRUE", "RETRY", "RECURSIVE" or "ERROR"
	 * @throws IOException
	 */
	String wrq() throws IOException{
		if(testName != null && fileName.contains(testName)) {
			testFlag = true;
		}
		LoggingUtil.info("TFTP",message);

		try (DatagramSocket subSocket = getSocket()) {
			DatagramPacket subPacket = new DatagramPacket(rcvBuffer,516,destAddr,destPort);
			subSocket.setSoTimeout(waitTime);

			request:
			while(!Thread.interrupted()){
				setOpcode(sndBuffer, opcode);
				setFilename(sndBuffer, fileName);
				setMod(sndBuffer, "octet");
				// Same length as the rrq request: opcode, name, zero, "octet", zero.
				int len = (fileName.getBytes().length+"octet".getBytes().length+4);
				/* send wrq request and wait for the ack of block 0 */
				for (int i = 0; i < retryNum && !Thread.interrupted() ; i++) {

					if(i>0){
						LoggingUtil.info("TFTP",message+":rcvRetry: "+ i);
					}
					sendPacket(subSocket, subPacket, sndBuffer, len);

					try {
						receivePacket(subSocket,subPacket,rcvBuffer);
						LoggingUtil.info("PORT",subPacket.getPort());

					} catch (Exception e) {
						if(i==retryNum-1){
							LoggingUtil.warn("too much retry!");
							return "RETRY";
						}
						continue;

					}
					switch(getOpcode(rcvBuffer)){
					case 4:
						// Only an ACK of block 0 accepts the request; an ACK with any other block
						// number resends it.
						if(getBlknum(rcvBuffer)==0){
							destPort = subPacket.getPort();
							break request;
						}
						break;
					case 5:
						String errorCode = String.valueOf(getBlknum(rcvBuffer));
						LoggingUtil.info("warning","error code:"+errorCode+",error message:"+getErrMessage(rcvBuffer));
						LoggingUtil.info("port","port:"+destPort);
						switch(errorCode){
						case "0":
							if(i==retryNum-1){
								LoggingUtil.warn("WRQ receive data timeout!(error code "+errorCode+")");
							      return "RETRY";
							}
							subPacket.setPort(destPort);
							continue;
						case "1":
							service++;
							if(service>=3){
								LoggingUtil.error(message+":service recursive call 3 times!");
							}else{
								LoggingUtil.info("WRQ",message+":service recursive call "+service+" times!");
							}
							return "RECURSIVE";
							default : return "ERROR";
						}
					default: 
						LoggingUtil.error("error opcode:"+getOpcode(rcvBuffer)+"=="+"buffer:"+Arrays.toString(rcvBuffer));
					}


				}
			}


			while(!Thread.interrupted()){
				boolean last = false;

				// blkTotal is the number of the final block, which is sent empty: 100 or 512 bytes
				// give 2, 1000 gives 3, and 1024 gives 2+2-1 = 3.
				int blkTotal = 2;//文件所占块数
				if(fileContent.length > 512){
					blkTotal  = blkTotal+ fileContent.length/512;
					if(fileContent.length % 512 == 0){
						blkTotal--;
					}
				}


				for(int blknum = 1; blknum < blkTotal+1;blknum++){
					if(blknum == 2){
						// From block 2 on, the timeout is 1 s and there are 6 tries, whatever the
						// Packet set.
						subSocket.setSoTimeout(1000);
						retryNum = 6;
					}

					subPacket = new DatagramPacket(dataBuffer, 516,destAddr,destPort);
					// The packet is built around the previous array; a fresh array is then filled
					// for this block and passed to sendPacket.
					dataBuffer = new byte[516];
					setOpcode(dataBuffer, (short) 3);

					// For a file of at most 512 bytes, block 1 carries the whole content and block
					// 2 is empty.
					if(blkTotal == 2 && fileContent.length > 0){
						if(blknum == 1){
							setDat(dataBuffer,fileContent);
						}else{
							setDat(dataBuffer,"".getBytes());
						}
					}else if(blknum != blkTotal){
						// Earlier blocks get 512-byte slices from incise; block blkTotal keeps
						// only its header.
						setDat(dataBuffer,FileUtil.incise(fileContent, blknum, 512));
					}
					setBlknum(dataBuffer, blknum);

					//send data and wait for ack
					int len ;

					retry:
					for (int i = 0; i < retryNum && !Thread.interrupted() ; i++) {
						if(i>0){
							// Any retry of block 1 restarts the whole upload with a new request to
							// oldPort, and that call's result is returned.
							if(blknum == 1){
								recursive++;
								if(recursive>=3){
									LoggingUtil.error(message+":recursive call 3 times!");
								}else{
									LoggingUtil.info("WRQ",message+":recursive call "+recursive+"times");
								}
								destPort = oldPort;
								return wrq();
							}else{
								LoggingUtil.info("TFTP",message+":rcvRetry: "	+ i);
							}
						}

						if(fileContent.length < 512){
							len = fileContent.length+4;
							last = true;
						}else{
							len = FileUtil.incise(fileContent, blknum, 512).length+4;
						}
						// The final block is sent as a bare 4-byte header.
						if(blknum == blkTotal){
							len = 4;
						}
						sendPacket(subSocket,subPacket,dataBuffer,len);
						try{
							receivePacket(subSocket,subPacket,rcvBuffer);
						}catch(Exception e){
							if(i == retryNum-1){
								LoggingUtil.warn("upload too much retry!");
								return "RETRY";
							}
							continue;
						}
						switch(getOpcode(rcvBuffer)){
						case 4:
							// The upload ends when the current block is acked and it is final or
							// shorter than 516, or on any ACK when the file is under 512 bytes.
							// For 1000 bytes, the ack of block 2 (492 bytes) ends it and empty
							// block 3 is never sent.
							if((getBlknum(rcvBuffer) == blknum && (blknum == blkTotal || len < 516)) || (blkTotal == 2 && fileContent.length < 512) ){
								recursive =0;
								return "TRUE";
							}else if(getBlknum(rcvBuffer) == blknum ){
								break retry;
							}else{
								// For an ACK of another block, the code waits 50 ms and the next
								// try resends the same block, which restarts the upload if this is
								// block 1.
								LoggingUtil.warn("BLKNUM fail ="+getBlknum(rcvBuffer)+":"+blknum);
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								break;
							}
						case 5:

							String errorCode = String.valueOf(getBlknum(rcvBuffer));
							LoggingUtil.warn("error code:"+errorCode+",error message"+getErrMessage(rcvBuffer));
							switch(errorCode){
							case "0": {
								if(i == retryNum-1){
									LoggingUtil.warn("WRQ data receive data timeout!");
									return "RETRY";
								}
								// Error 0 restores the packet's port and lets the next try resend
								// the block.
								subPacket.setPort(destPort);
								break;
							}
							case "1":
								service++;
								if(service>=3){
									LoggingUtil.error(message+":service recursive call 3 times!");
								}else{
									LoggingUtil.info("WRQ",message+":service recursive call "+service+" times!");
								}
								return "RECURSIVE";
								default : return "ERROR";
							}
							break;
						default:
							LoggingUtil.error("error opcode:"+getOpcode(rcvBuffer)+"=="+"buffer:"+Arrays.toString(rcvBuffer));
						}
					}
					// A file under 512 bytes needs only block 1, so the upload ends after its
					// retry loop.
					if(last){
						recursive = 0;
						return "TRUE";
					}
				}
			}

			// Reached only when the interrupt flag stops the loop; Thread.interrupted also clears
			// that flag.
			recursive =0;
			return "TRUE";
		}

	}

	/**
	 * get free DatagramSocket port
	 * @return DatagramSocket
	 * @throws SocketException
	 */
	private DatagramSocket getSocket() throws SocketException{

		// -1 means bind any free port; a positive value asks for that exact port.
		int port = -1;
		DatagramSocket subSocket = null;
		tryPort:
		for(int i =0;i<100 ;i++){
			try {
				if(port>0){
					subSocket = new DatagramSocket(port);
				}else{
					subSocket = new DatagramSocket();
				}
			} catch (Exception e) {
				LoggingUtil.warn("socket异常");
				// When an exact port is busy, the next attempt asks for the port after it.
				if(port>0){
					port++;
				}
			}
			if(subSocket!=null) {
				if(localPorts!=null){
					int local;
					for(String localPort:localPorts){
						try{
							local = Integer.parseInt(localPort);
							// A socket on a listed local port is passed over; entries that are not
							// numbers are logged and skipped.
							if(subSocket.getLocalPort() == local){
								continue tryPort;
							}
						}catch (NumberFormatException e) {
							LoggingUtil.debug("localport error:"+localPort);
						}

					}
				}
				if(portsRange!=null){
					for(String range:portsRange){
						int begin,end;
						try{
							// Ranges are written "begin-end".
							int index = range.indexOf("-");
							begin = Integer.parseInt(range.substring(0, index));
							end = Integer.parseInt(range.substring(index+1));
							// A range whose begin is not below its end is logged and ignored.
							if(begin>0&&end>0 && begin>=end){
								throw new NumberFormatException("port range error");
							}

							// For range "5000-5100" with portNum 1, a socket on 5050 makes the
							// next attempt ask for 5101 and raises portNum to 2.
							if(subSocket.getLocalPort() >=begin&&subSocket.getLocalPort()<=end) {
								port = end+portNum;
								portNum++;
								continue tryPort;
							}
						}catch (NumberFormatException e) {
							LoggingUtil.debug("localRange error:"+range);

						}
					}
				}
				return subSocket;
			}
		}
		LoggingUtil.error("DatagramSocket error!");
		// After 100 rejected attempts, an unchecked socket on any free port is returned.
		return new DatagramSocket();

	}
}
