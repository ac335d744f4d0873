@ STM32F0 flash loader (Cortex-M0). R0: data in SRAM, R1: flash address, R2: half-words.
@ The caller has unlocked the flash and set FLASH_CR.PG. Halts with R2 = 0 when all are written.
@ With OPT defined it is the option byte writer of the F0/F1/F3: R1 is the option byte address,
@ the caller has also unlocked the option bytes and set FLASH_CR.OPTPG, and EOP is cleared after
@ each half-word.
        .syntax unified
        .cpu    cortex-m0
        .thumb
        ldr     r4, =0x4002200C         @ FLASH_SR
next:   cmp     r2, #0
        beq     done
        ldrh    r5, [r0]
        strh    r5, [r1]
busy:   ldr     r6, [r4]
        lsrs    r7, r6, #1              @ BSY into carry
        bcs     busy
        movs    r7, #0x14               @ PGERR | WRPRTERR
        tst     r6, r7
        bne     done
.ifdef OPT
        movs    r7, #0x20               @ EOP, cleared by writing 1
        str     r7, [r4]
.endif
        adds    r0, #2
        adds    r1, #2
        subs    r2, #1
        b       next
done:   bkpt    #0
        .align  2
        .ltorg
