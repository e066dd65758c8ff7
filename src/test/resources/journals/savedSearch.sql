-- Two guarantee certificates
insert into Instance (id, type) values (811110001, 6600);
insert into Instance (id, type) values (811110002, 6600);
insert into GuaranteeCertificate (id, outNumber, documentDateTime) values (811110001, 'J-GC-1', '2010-01-01 10:00:00');
insert into GuaranteeCertificate (id, outNumber, documentDateTime) values (811110002, 'J-GC-2', '2010-01-02 10:00:00');
